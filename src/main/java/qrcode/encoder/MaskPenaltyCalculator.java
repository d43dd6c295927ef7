/*
 * Scores a grid of 0/1 cells with the four penalty rules of QR mask selection, and reports which
 * cells a mask pattern selects. Rule 1 scores runs of five or more equal cells, and rule 2 counts
 * 2x2 blocks of one value. Rule 3 counts 1:0:1:1:1:0:1 sequences that sit next to four cells with
 * no 1, and rule 4 scores how far the dark cells stray from half. Each rule reads the backing
 * array directly and returns its own score.
 */
package qrcode.encoder;

final class MaskPenaltyCalculator {

    /**
     * Sums the run penalties over rows and then over columns.
     */
    static int computeRule1Penalty(ByteMatrix matrix) {
        return computeRunPenalty(matrix, true) + computeRunPenalty(matrix, false);
    }

    // Penalizes runs of five or more cells of the same value in a row or column
    private static int computeRunPenalty(ByteMatrix matrix, boolean handleRow) {
        int penalty = 0;
        int penaltySameColor = 3;
        int rows = handleRow ? matrix.getHeight() : matrix.getWidth();
        int columns = handleRow ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        for (int i = 0; i < rows; i++) {
            // cur starts at -1, so the first cell of each line always starts a run of 1.
            byte cur = -1;
            int numSameElem = 0;
            for (int j = 0; j < columns; j++) {
                byte val = handleRow ? array[i][j] : array[j][i];
                if (val == cur) {
                    numSameElem++;
                } else {
                    if (numSameElem >= 5) {
                        // A run of n ≥ 5 equal cells adds 3 + (n − 5); e.g. seven equal cells add
                        // 5.
                        penalty += numSameElem - 5 + penaltySameColor;
                    }
                    numSameElem = 1;
                    cur = val;
                }
            }
            // A run that reaches the end of the line is counted here, after the loop.
            if (numSameElem >= 5) {
                penalty += numSameElem - 5 + penaltySameColor;
            }
        }
        return penalty;
    }

    // Penalizes 2x2 blocks of the same value
    static int computeRule2Penalty(ByteMatrix matrix) {
        int penaltyMxN2 = 3;
        int penalty = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Overlapping blocks each count, so a 3x3 square of one value holds four 2x2 blocks and
        // adds 12.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width - 1; x++) {
                byte value = array[y][x];
                if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }
        return penaltyMxN2 * penalty;
    }

    // Penalizes 1:1:3:1:1 patterns with a clear run of four cells on either side
    static int computeRule3Penalty(ByteMatrix matrix) {
        int penaltyBlock = 40;
        int penalty = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] arrayY = array[y];
                // The seven cells x through x+6 must fit in the row, and either the four cells
                // x-4..x-1 or the four cells x+7..x+10 must hold no 1; ranges are clipped at the
                // edges.
                if (x + 6 < width &&
                        arrayY[x] == 1 && arrayY[x + 1] == 0 && arrayY[x + 2] == 1 && arrayY[x + 3] == 1 &&
                        arrayY[x + 4] == 1 && arrayY[x + 5] == 0 && arrayY[x + 6] == 1 &&
                        (isRangeClear(arrayY, x - 4, x) || isRangeClear(arrayY, x + 7, x + 11))) {
                    penalty++;
                }
                if (y + 6 < height &&
                        array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 &&
                        array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 &&
                        (isColumnRangeClear(array, x, y - 4, y) || isColumnRangeClear(array, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        // Each match, horizontal or vertical, adds 40.
        return penalty * penaltyBlock;
    }

    // Penalizes deviation of the dark cell ratio from one half
    static int computeRule4Penalty(ByteMatrix matrix) {
        int numDarkCells = 0;
        int penaltyPercent = 10;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; y++) {
            byte[] arrayY = array[y];
            for (int x = 0; x < width; x++) {
                if (arrayY[x] == 1) {
                    numDarkCells++;
                }
            }
        }
        int numTotalCells = matrix.getHeight() * matrix.getWidth();
        // Counts the deviation in whole 10% steps worth 10 points each, with integer division
        // rounding down; e.g. 60 dark cells out of 100 give |120 − 100|·10/100 = 2, so 20.
        return penaltyPercent *
                (Math.abs((numDarkCells << 1) - numTotalCells) * 10 / numTotalCells);
    }

    /**
     * Returns true where mask pattern type (0 to 7) selects the cell at column x, row y, and
     * throws IllegalArgumentException for any other type; e.g. type 0 selects the cells where x +
     * y is even.
     */
    static boolean isMasked(int type, int x, int y) {
        int intermediate;
        switch (type) {
            case 0:
                intermediate = (y + x) & 0x1;
                break;
            case 1:
                intermediate = y & 0x1;
                break;
            case 2:
                intermediate = x % 3;
                break;
            case 3:
                intermediate = (y + x) % 3;
                break;
            case 4:
                intermediate = ((y / 2) + (x / 3)) & 0x1;
                break;
            case 5:
                int temp = y * x;
                // The sum is 0 only when x·y is even and a multiple of 3, so when it is a multiple
                // of 6.
                intermediate = (temp & 0x1) + (temp % 3);
                break;
            case 6:
                temp = y * x;
                intermediate = (((temp & 0x1) + (temp % 3)) & 0x1);
                break;
            case 7:
                temp = y * x;
                intermediate = (temp % 3) + ((y + x) & 0x1);
                intermediate &= 0x1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + type);
        }
        return intermediate == 0;
    }

    private static boolean isRangeClear(byte[] row, int from, int to) {
        // Bounds are clamped to the row, so a range past either edge checks only the cells inside
        // it, and an empty range counts as clear.
        from = Math.max(from, 0);
        to = Math.min(to, row.length);
        for (int i = from; i < to; i++) {
            if (row[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isColumnRangeClear(byte[][] bytes, int x, int from, int to) {
        from = Math.max(from, 0);
        // Clamps to the number of rows, which is the column's length.
        to = Math.min(to, bytes.length);
        for (int i = from; i < to; i++) {
            if (bytes[i][x] == 1) {
                return false;
            }
        }
        return true;
    }
}
