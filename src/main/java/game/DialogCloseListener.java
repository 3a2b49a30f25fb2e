/*
 * Handles a GameScreen's dialog buttons: button 0 makes the application show screen 1, and
 * dismissing does nothing.
 */
package game;

import com.fenbebex.kingoflands.MainApplication;
import app.ui.Dialog2.DialogListener;

final class DialogCloseListener
  implements DialogListener
{
  final GameScreen owner;
  
  DialogCloseListener(GameScreen screen)
  {
    owner = screen;
  }
  
  @Override
  public final void onButtonClicked(int id)
  {
    if (id == 0) {
      MainApplication.getInstance().showScreen(1);
    }
  }
  
  @Override
  public final void onDismiss() {}
}
