package game;

/**
 * Callback for option value changes and selections, each tagged by source and index.
 */
public abstract interface OptionListener
{
  public abstract void onValueChanged(int source, int index, Object value);
  
  public abstract void onSelect(int source, int index, int value);
}
