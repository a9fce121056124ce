/**
 * Vertical list of icon-backed items for a GameScreen, each item stored as an int array {id, label
 * string id, flags}. paint sizes the column to the widest label or icon and places it by anchor.
 * It then draws optional wrapped header text from setText, followed by each visible item.
 * handleInput moves the cursor over selectable items and records the chosen id, which the owner
 * reads with getPendingIndex and clears with clearPending. init creates the list and loads the
 * icons, so it must run first; reset releases the list, so init is needed again after it.
 */
public final class Menu {
   /**
    * Break characters for setText. At a space the line ends before it and the next line is
    * trimmed; the other three stay at the end of their line.
    */
   private static final char[] SEPARATORS = new char[]{' ', ',', '.', '-'};
   private GameScreen core;
   private ItemList items;
   /**
    * pendingIndex and pendingTop both get the chosen item's id. clearPending resets only
    * pendingIndex, so pendingTop keeps the last choice until reset or clearSelection.
    */
   private int pendingIndex;
   private int pendingTop;
   /**
    * Index into items, not an item id.
    */
   private int cursor;
   private int[] normalIcon;
   private int[] selectedIcon;
   private int[] disabledIcon;
   private int[] arrowIcon;
   /**
    * String id of the header set by setText, or -1 when there is none; paint uses wrappedLines
    * only when this is not -1.
    */
   private int textIndex;
   private String[] wrappedLines;

   public Menu(GameScreen core) {
      this.core = core;
   }

   public final void init() {
      this.items = new ItemList();
      this.items.clear();
      this.pendingIndex = -1;
      this.pendingTop = -1;
      this.cursor = 0;
      GameCore.clearArray(this.wrappedLines);
      this.wrappedLines = null;
      this.textIndex = -1;
      // The plain icon's width is the column's minimum width and its height is every row's height.
      this.normalIcon = this.core.resources.loadSprite(476);
      this.selectedIcon = this.core.resources.loadSprite(477);
      this.disabledIcon = this.core.resources.loadSprite(478);
      this.arrowIcon = this.core.resources.loadSprite(475);
      this.core.resources.loadSprite(437);
      this.core.resources.loadSprite(436);
   }

   public final void reset() {
      this.wrappedLines = null;
      this.textIndex = -1;
      this.cursor = 0;
      this.pendingTop = -1;
      this.pendingIndex = -1;
      this.items.release();
      this.items = null;
   }

   /**
    * The anchor bits follow MIDP Graphics. HCENTER (1) centres the column on x, RIGHT (8) ends it
    * at x, and VCENTER (2) centres the whole block on y using the same heights the draw pass adds;
    * otherwise x,y is the top-left corner.
    */
   public final void paint(Canvas2 g, int x, int y, int anchor) {
      int drawX = x;
      int drawY = y;
      int iconW = this.core.resources.getWidth(this.normalIcon);
      int itemCount = this.items.count;
      int maxTextW = 0;

      int[] item;
      for(int i = 0; i < itemCount; ++i) {
         item = (int[])this.items.get(i);
         String label = this.core.getString(item[1]);
         // Items flagged 32 get string 12 or 13 appended, depending on whether 16384 or 32768 is
         // set, exactly as in the draw pass, so measured and drawn widths agree. Hidden (512)
         // items are measured too.
         if ((item[2] & 32) != 0) {
            if ((item[2] & 16384) != 0) {
               label = label + " " + this.core.getString(12);
            } else if ((item[2] & 32768) != 0) {
               label = label + " " + this.core.getString(13);
            }
         }

         maxTextW = Math.max(maxTextW, this.core.fontSet.stringWidth(label));
      }

      maxTextW += 5;

      // Example: an icon 60 wide and a widest label of 48 give maxTextW 53 and maxW 60; with
      // HCENTER at x 120 the column starts at 90.
      int maxW = Math.max(iconW, maxTextW);
      if ((anchor & 1) != 0) {
         drawX = x - (maxW >> 1);
      } else if ((anchor & 8) != 0) {
         drawX = x - maxW;
      }

      if ((anchor & 2) != 0) {
         int reqH = 0;
         // Each header line adds its line height plus 2, matching the spacing the draw pass uses.
         if (this.textIndex != -1) {
            for(int i = 0; i < this.wrappedLines.length; ++i) {
               reqH += this.core.fontSet.lineHeight() + 2;
            }
         }

         for(int i = 0; i < itemCount; ++i) {
            item = (int[])this.items.get(i);
            if ((item[2] & 512) == 0) {
               // Each visible row adds the icon height, plus 4 for flag 8192 (gap above) and 4 for
               // 4096 (gap below).
               reqH += this.core.resources.getHeight(this.normalIcon) + ((item[2] & 8192) != 0 ? 4 : 0) + ((item[2] & 4096) != 0 ? 4 : 0);
            }
         }

         drawY = y - (reqH >> 1);
      }

      if (this.textIndex != -1) {
         for(int i = 0; i < this.wrappedLines.length; ++i) {
            // Anchor 17 is HCENTER|TOP, so lines are centred in the column.
            this.core.fontSet.drawText(g, this.wrappedLines[i], drawX + (maxW >> 1), drawY, 17);
            drawY += this.core.fontSet.lineHeight() + 2;
         }
      }

      for(int i = 0; i < itemCount; ++i) {
         item = (int[])this.items.get(i);
         if ((item[2] & 512) == 0) {
            if ((item[2] & 8192) != 0) {
               drawY += 4;
            }

            this.drawItem(g, maxW, drawY, drawX, i);
            String label = this.core.getString(item[1]);
            if ((item[2] & 32) != 0) {
               if ((item[2] & 16384) != 0) {
                  label = label + " " + this.core.getString(12);
               } else if ((item[2] & 32768) != 0) {
                  label = label + " " + this.core.getString(13);
               }
            }

            int textY = drawY + (this.core.resources.getHeight(this.normalIcon) >> 1);
            // Anchor 3 is HCENTER|VCENTER, centring the label on the row's middle at half the icon
            // height.
            this.core.fontSet.drawText(g, label, drawX + (maxW >> 1), textY, 3);
            drawY += this.core.resources.getHeight(this.normalIcon);
            if ((item[2] & 4096) != 0) {
               drawY += 4;
            }
         }
      }

   }

   /**
    * Icon priority is the cursor first, then flag 1024, then flag 256, else the plain icon; each
    * is drawn at the column width with anchor 20, which is TOP|LEFT.
    */
   private void drawItem(Canvas2 g, int width, int y, int x, int index) {
      int[] item = (int[])this.items.get(index);
      if (this.cursor == index) {
         this.core.resources.drawClipped(g, this.selectedIcon, x, y, width, -1, 20);
      } else if ((item[2] & 1024) != 0) {
         this.core.resources.drawClipped(g, this.disabledIcon, x, y, width, -1, 20);
      } else if ((item[2] & 256) != 0) {
         this.core.resources.drawClipped(g, this.arrowIcon, x, y, width, -1, 20);
      } else {
         this.core.resources.drawClipped(g, this.normalIcon, x, y, width, -1, 20);
      }

   }

   /**
    * Puts the cursor on the first item with that id, or on index 0 if none matches.
    */
   public final void selectItem(int id) {
      int sel = 0;

      for(int i = 0; i < this.items.count; ++i) {
         int[] item = (int[])this.items.get(i);
         if (item[0] == id) {
            sel = i;
            break;
         }
      }

      this.cursor = sel;
   }

   // Skips items flagged 0x100 or 0x200; returns -1 past either end
   private final int findNextSelectable(int origin, int index, int dir) {
      // Recursion steps past each skipped item in direction dir. Example: from cursor 1 going
      // down, over item 2 (flag 256) and item 3 (plain), it returns 3. If item 2 were last it
      // would return -1, and the cursor would stay.
      int next = index + dir;
      if (next >= 0 && next < this.items.count) {
         int[] item = (int[])this.items.get(next);
         if ((item[2] & 256) != 0) {
            next = this.findNextSelectable(origin, next, dir);
         } else if ((item[2] & 512) != 0) {
            next = this.findNextSelectable(origin, next, dir);
         }

         return next;
      } else {
         return -1;
      }
   }

   /**
    * Mask 8 moves toward later items and mask 4 toward earlier ones. Input is cleared at the end
    * of every call, so each press acts once.
    */
   public final void handleInput() {
      int next;
      if (this.core.isPressed(8)) {
         next = this.findNextSelectable(this.cursor, this.cursor, 1);
         if (next != -1) {
            this.cursor = next;
         }
      } else if (this.core.isPressed(4)) {
         next = this.findNextSelectable(this.cursor, this.cursor, -1);
         if (next != -1) {
            this.cursor = next;
         }
      }

      // Checked after movement, so a frame that both moves and confirms picks the item under the
      // new cursor.
      if (this.core.isPressed(48)) {
         int[] item = (int[])this.items.get(this.cursor);
         this.pendingIndex = this.pendingTop = item[0];
      }

      this.core.clearInput();
   }

   /**
    * Splits the text of string id into lines that fit the screen width less 8 pixels, for paint to
    * draw above the items; a null string removes the header.
    */
   public final void setText(int id) {
      this.textIndex = id;
      String text = this.core.getString(this.textIndex);
      TextRenderer fs = this.core.fontSet;
      String[] result;
      if (text == null) {
         result = null;
         this.textIndex = -1;
      } else if (fs.stringWidth(text) < this.core.getScreenWidth() - 8) {
         result = new String[1];
         result[0] = text;
      } else {
         // Word-wrap at the last separator that keeps each line within the width
         ItemList lines = new ItemList();
         lines.clear();
         int index;
         int start = 0;
         int width = this.core.getScreenWidth() - 8;

         // Each pass tries every separator, last in SEPARATORS first. For each one it walks back
         // from the end of the text to the last occurrence after the line start whose line still
         // fits, and start moves to the furthest such break. Passes stop when no break is found
         // (start unchanged) or the rest fits.
         do {
            index = start;

            for(int j = SEPARATORS.length - 1; j >= 0; --j) {
               int sepIndex = text.length();
               int keep = j > 0 ? 1 : 0; // ',', '.' and '-' end their line
               while ((sepIndex = text.lastIndexOf(SEPARATORS[j], sepIndex - 1)) > index
                     && this.core.fonts[0].measureRange(text, index, sepIndex + keep - index) > width) {
               }

               // A break must lie after the line start and extend beyond any break already found.
               if (sepIndex > index && sepIndex + keep > start) {
                  start = sepIndex + keep;
               }
            }

            lines.add(text.substring(index, start));
         } while(index != start && this.core.fonts[0].measureRange(text, start, text.length() - start) > width);

         // The remainder becomes the final line, so text with no usable break is kept as one line.
         lines.add(text.substring(start, text.length()));
         String[] lineArray = new String[lines.count];

         for(index = lineArray.length - 1; index >= 0; --index) {
            lineArray[index] = (String)lines.get(index);
            // Trimming drops the space that starts each line broken at a space.
            lineArray[index] = lineArray[index].trim();
         }

         lines.release();
         result = lineArray;
      }

      this.wrappedLines = result;
   }

   public final void addItem(int id, int labelIndex, int flags) {
      int[] item = new int[]{id, labelIndex, flags};
      this.items.add(item);
   }

   public final int getPendingIndex() {
      return this.pendingIndex;
   }

   public final int getPendingTop() {
      return this.pendingTop;
   }

   public final void clearPending() {
      this.pendingIndex = -1;
   }

   public final void enableItem(int id) {
      for(int i = 0; i < this.items.count; ++i) {
         int[] item = (int[])this.items.get(i);
         if (item[0] == id) {
            // -513 is ~512: clears the hidden flag on every item with that id, so it is drawn and
            // navigable again.
            item[2] &= -513;
         }
      }

   }

   public final void disableItem(int id) {
      for(int i = 0; i < this.items.count; ++i) {
         int[] item = (int[])this.items.get(i);
         if (item[0] == id) {
            // Hides every item with that id from painting and cursor movement, though it still
            // counts toward the column width.
            item[2] |= 512;
         }
      }

   }

   public final void markCheckable(int id) {
      for(int i = 0; i < this.items.count; ++i) {
         int[] item = (int[])this.items.get(i);
         if (item[0] == id) {
            // Flag 256 gives the item the arrow icon and makes cursor movement pass over it.
            item[2] |= 256;
         }
      }

   }

   public final void setItemLabel(int id) {
      for(int i = 0; i < this.items.count; ++i) {
         int[] item = (int[])this.items.get(i);
         if (item[0] == id) {
            // Every matching item's label becomes string id 81, whatever id is passed.
            item[1] = 81;
         }
      }

   }

   public final void setItemHighlight(int id, boolean on) {
      for(int i = 0; i < this.items.count; ++i) {
         int[] item = (int[])this.items.get(i);
         if (item[0] == id) {
            // When on, 16384 is set and 32768 cleared; when off, the reverse. paint shows the
            // suffix only if flag 32 is also set.
            item[2] |= on ? 16384 : 32768;
            item[2] &= ~(on ? 32768 : 16384);
         }
      }

   }

   /**
    * Empties the list but keeps it for reuse, unlike reset, and also clears pendingTop.
    */
   public final void clearSelection() {
      this.cursor = 0;
      this.pendingTop = -1;
      this.pendingIndex = -1;
      this.items.clear();
   }
}
