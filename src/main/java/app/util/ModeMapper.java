/*
 * Maps an index from 0 to 4 to mode index + 1, so 2 gives 3; any other index gives mode 1.
 */
package app.util;

final class ModeMapper {
  static int fromIndex(int index) {
    int[] modes = {1, 2, 3, 4, 5};
    int count = modes.length;
    for (int i = 0; i < count; i++) {
      int mode = modes[i];
      int ordinal = mode - 1;
      if (mode == 0) throw null;
      if (ordinal == index) return mode;
    }

    return 1;
  }
}
