/*
 * Builds menu lists from a binary resource of shorts and caches them by key. The first call on an
 * empty cache opens the reader and reads the item count and offset table. Each later call seeks
 * back into the same reader, so the listId argument only matters while the cache is empty. The
 * items and itemKeys collections run in parallel, with index i in both describing the same list.
 * Removing a key makes the next loadItem rebuild that list from the file.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.framework.DataReader;
import libs.framework.IntList;

final public class MenuLoader {
    /**
     * Offset of each item, counted from the end of the offset table.
     */
    short [] itemOffsets;
    Vector<ScrollList> items;
    IntList itemKeys;
    int cursor;
    /**
     * Scratch buffers reused for every entry and row read.
     */
    short [] keyEntry;
    short [] flagEntry;
    DataReader reader;
    int itemCount;
    short [] itemHeader;
    private GameController game;
    public MenuLoader(GameController aOwner){
    itemHeader = new short [13];
    items = new Vector<ScrollList>();
    itemKeys = new IntList();
    cursor = 0;
    keyEntry = new short [5];
    flagEntry = new short [5];

        game = aOwner;
    }

    /**
     * Empties the cache and drops the reader, so the next loadItem reopens the file.
     */
    void reset() {
        items.removeAllElements();
        itemKeys.clear();
        itemCount = 0;
        reader = null;
        itemOffsets = null;
    }

    /**
     * Removes the first match at the same index from both parallel collections. A key that is
     * absent changes nothing.
     */
    public void removeKey(int key) {
        int size = itemKeys.getSize();
        for (int i = 0; i < size; i ++) {
            if (key == itemKeys.get(i)) {
                itemKeys.removeAt(i);
                items.removeElementAt(i);
                break;
            }
        }
    }
      public final ScrollList loadItem(int listId, int key,MenuScreen screen) {
        GameController gameCanvas = GameController.getInstance();
        // The file table is loaded only when nothing is cached.
        if (items.size() == 0) {
            reset();
            reader = gameCanvas.fileStore.openReader(listId);
            itemCount = reader.readShort();
            itemOffsets = new short[itemCount];
            for (int i = 0; i < itemCount; i ++) {
                itemOffsets[i] = reader.readShort();
            }
            itemKeys.clear();
            cursor = 0;
        }
        int size = itemKeys.getSize();
        for (int i = 0; i < size; i ++) {
            if (key == itemKeys.get(i)) {
                return this.items.elementAt(i);
            }
        }
        // Keys at or above the item count return null.
        if (key < itemCount) {

            reader.rewind();
            // Skip the count and the offset table, then jump to the item
            reader.skip((itemCount * 2)+2 + itemOffsets[key]);
            final DataReader reader = this.reader;
            GameController controller = GameController.getInstance();

            int data = 0;
            ScrollList list;
            final short [] header = new short[13];

            header[0] = reader.readShort();
            String title = null;
            // A first short of 0 means a full 13-short list header. Any other value means a
            // 4-short icon header. header[2] is a string id, with -1 meaning no title. header[5],
            // [7] and [8] are read to keep the position but are not passed on.
            if (header[0] == 0) {
                int offset = 1;
                while (offset < 13) {
                    header[offset] = reader.readShort();
                    offset++;
                }
                if (header[2] != -1)
                    title = game.getString(header[2]);

                list = new ScrollList(header[1], title,
                                                                controller.brownFont,
                                                                header[3] != 0,
                                                                header[4] != 0,
                                                                header[6],
						        (byte)header[9],
                                                        (byte)header[10],
                                                            (byte)header[11],
                                                        (byte)header[12]
                  );
                list.setListener(screen);
                list.skin = controller;
            } else {
                int offset = 1;
                while (offset < 4) {
                    header[offset] = reader.readShort();
                    offset++;
                }

                // IconItem takes header[1], header[3] and header[2], in that order.
                list = new IconItem(header[1], header[3], header[2]);
                list.setListener(screen);
            }
            // For plain lists this is always 0, and for icon items it is never 0. MenuScreen uses
            // it to pick the frame sprites.
            list.frameStyle = header[0];

            // Number of entries. An offset table of that many shorts comes first, then the entries
            // themselves.
            data = reader.readShort();

            // The per-entry offsets are read and skipped
            int idx = 0;
            while (idx < data) {
                reader.readShort();
                idx++;
            }
            idx = 0;
            while (idx < data) {

                // Each entry has five shorts. [0] is the type, [1] is a string id for the label,
                // and [2] is passed first to TextItem.
                int kd = 0;
                while (kd < 5) {
                    keyEntry[kd] = reader.readShort();
                    kd++;
                }

                TextItem item = null;
                // A type 1 entry is only its five shorts, with no binding flag after it. Any other
                // type, 2 included, builds a TextItem and falls through into the shared step.
                switch (keyEntry[0]) {
                    case 1:
                        break;
                    case 2:
                    default:
                            item = new TextItem(keyEntry[2],
                                                                     list.bodyFont,
                                                                     list.hintFont, list.selectFont, game.getString(keyEntry[1]),
                                                                     list.getRowWidth());
                        item.entryType = keyEntry[0];
                // A positive flag is followed by four binding shorts.
                if(reader.readShort()>0){
                   kd = 0;
                while (kd < 4) {
                    flagEntry[kd] = reader.readShort();
                    kd++;
                }
                                    item.setBinding(flagEntry);

                }
                        list.addItem(item);
                        break;
                }
                idx++;
            }

            // Row section: a count, then four shorts per row, each handed to addRow.
            data = reader.readShort();
            idx = 0;
            while (idx < data) {
                int kd = 0;
                while (kd < 4) {
                    flagEntry[kd] = reader.readShort();
                    kd++;
                }
                list.addRow(flagEntry);
                idx++;
            }
            // Appended to both collections together to keep their indices aligned.
            items.addElement(list);
            itemKeys.add(key);

            return list;

        }
        return null;
    }

}
