/*
 * Computes D-pad focus targets as plain integer math over row indices, item positions and grid
 * columns, plus a nearest-center pick and a 64-bit string hash. No method touches views or shared
 * state. A result of -1 means focus leaves the list upward, and returning the input position means
 * the move is refused.
 */
package watch.yama.tv;

/** Pure focus-navigation functions for TV remote movement. */
final class TvNavigation {

  static int vertical(
      int position,
      int direction,
      int rows) {

    if (rows <= 0) {
      return -1;
    }

    // Moving up from row 0 gives -1. Moving down clamps to the last row, so a start position of -1
    // lands on row 0.
    if (direction < 0) {
      return position > 0
          ? position - 1
          : -1;
    }

    return Math.min(
        rows - 1,
        Math.max(0, position + 1));
  }

  static int horizontal(
      int position,
      int direction,
      int columns,
      boolean grid,
      boolean rtl,
      int items) {

    if (position < 0
        || items <= 0) {
      return position;
    }

    // In right-to-left layouts the same key moves the opposite way through the items.
    int delta =
        rtl
            ? -direction
            : direction;

    int target =
        position + delta;

    if (target < 0
        || target >= items) {
      return position;
    }

    // Grid moves may not cross rows: with 4 columns, position 3 plus 1 is 4, which is row 1
    // against row 0, so the result stays 3.
    if (grid
        && target / Math.max(1, columns)
        != position / Math.max(1, columns)) {
      return position;
    }

    return target;
  }

  static int nearest(
      float[] centers,
      float anchor) {

    int winner = -1;
    float distance = Float.MAX_VALUE;

    // The strict comparison keeps the first of several equal distances, and an empty array returns
    // -1.
    for (int i = 0;
         i < centers.length;
         i++) {

      float d =
          Math.abs(centers[i] - anchor);

      if (d < distance) {
        distance = d;
        winner = i;
      }
    }

    return winner;
  }

  /** Returns -1 when moving up from the first row; stays put on the last row. */
  static int gridVertical(
      int position,
      int direction,
      int columns,
      int items) {

    if (position < 0
        || position >= items) {
      return position;
    }

    int width =
        Math.max(1, columns);

    if (direction < 0) {
      return position < width
          ? -1
          : position - width;
    }

    int row =
        position / width;

    // A partial last row clamps the move: with 10 items and 4 columns the last row is 2, and
    // position 6 moving down gives min(9, 10) = 9.
    int last =
        (items - 1) / width;

    return row == last
        ? position
        : Math.min(
        items - 1,
        position + width);
  }

  static boolean firstGridRow(
      int position,
      int columns) {

    return position >= 0
        && position < Math.max(1, columns);
  }

  static boolean lastGridRow(
      int position,
      int columns,
      int items) {

    // True from the first index of the last row onward: 10 items and 4 columns give 8.
    return items > 0
        && position
        >= ((items - 1)
        / Math.max(1, columns))
        * Math.max(1, columns);
  }

  // 64-bit FNV-1a hash.
  static long stableId(String s) {
    long h =
        0xcbf29ce484222325L;

    for (int i = 0;
         i < s.length();
         i++) {

      // Each UTF-16 char is XORed in whole before the multiply, which wraps modulo 2^64 without
      // error.
      h ^= s.charAt(i);

      h *=
          0x100000001b3L;
    }

    return h;
  }
}
