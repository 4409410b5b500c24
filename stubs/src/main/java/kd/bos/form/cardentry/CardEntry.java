/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
