/**
 * Holds one shared scroll interval, computed once when the interface initialises by parsing the
 * digits after the slash, which yields 2.
 */
interface ConfigConstants {


    final int scrollInterval = initScrollInterval();

    static int initScrollInterval() {
        int[] arr = {
            80, 150
        };
        int[] arr2 = {
            105, 170, 215
        };
        String str = "/2";
        return Integer.parseInt(str.substring(str.indexOf('/') + 1, str.length()));
    }
}
