/**
 * Global settings kept as public static fields that are not final, so any class may read or
 * overwrite them at run time and every later reader sees the new value; nothing here checks or
 * restores them. They cover screen and cell sizes, counts and limits, a block of key codes, and a
 * long run of boolean switches that all start out true.
 */
final class GameConfig {
        /**
         * With the sizes below, a 320 by 240 screen holds 10 by 7.5 cells of tileSize 32, or 40 by
         * 30 of cellSize 8, so the height does not divide evenly by 32.
         */
        public static int screenWidth = 320;      // 屏幕宽度
        public static int screenHeight = 240;     // 屏幕高度
        public static boolean boxFromFrames = true;
        public static boolean flagC = true;
        public static boolean flagD = true;
        public static boolean flagE = true;
        public static boolean flagF = true;
        public static boolean flagG = true;
        public static int lineSpacing = 20;
        public static boolean flagI = true;

        public static int levelStep = 1;

        public static boolean flagK = true;
        public static boolean flagL = true;
        public static boolean flagM = true;

        public static boolean flagN = true;
        public static boolean flagO = true;
        public static boolean flagP = true;
        public static int tileSize = 32;
        public static boolean flagR = true;

        public static int speedStep = 1;

        public static boolean flagT = true;

        /**
         * Key codes are plain ints; MIDP uses non-negative codes for character keys, so these
         * negative values name device-specific keys, eight distinct codes from -1 to -8 that a key
         * handler can compare against directly.
         */
        public static int keyLeft = -6;
        public static int keyRight = -7;
        public static int keyUp = -5;
        public static int keyFire = -1;
        public static int keyDown = -2;
        public static int keyStart = -3;
        public static int keySoft = -4;
        public static int keyBack = -8;

        public static boolean flagC2 = true;
        public static int cellSize = 8;
        public static int maxCount = 10;
        public static boolean flagF2 = true;
        public static boolean flagG2 = true;

        /**
         * gridSize and tileSize both start at 32 but are separate fields, so changing one leaves
         * the other unchanged.
         */
        public static int gridSize = 32;

        public static int tickCount = 10;

        public static boolean flagJ = true;

        public static int levelCount = 3;
        public static boolean flagL2 = true;
        public static boolean flagM2 = true;
        public static boolean flagN2 = true;

        public static int maxLevel = 7;

        public static int bufferSize = 256;

        public static boolean flagQ = true;

        /**
         * resetValue and noneIndex are both -1, a value no array index can take, so it can mark an
         * empty choice without clashing with a real slot.
         */
        public static int resetValue = -1;
        public static int padding = 16;
        public static int margin = 20;

        public static int iconSize = 16;
        /**
         * timeLimit, maxScore and bufferSize are plain numbers with no unit attached here; their
         * units follow from how callers use them.
         */
        public static int timeLimit = 10000;
        public static int noneIndex = -1;

        public static boolean flagX = true;
        public static boolean flagY = true;
        public static boolean flagZ = true;
        public static boolean flagAa = true;
        public static boolean flagAb = true;
        public static boolean flagAc = true;

        public static boolean flagAd = true;
        public static boolean flagAe = true;
        public static boolean flagAf = true;
        public static boolean flagAg = true;
        public static boolean flagAh = true;
        public static boolean flagAi = true;
        public static boolean flagAj = true;
        public static boolean flagAk = true;
        public static boolean flagAl = true;
        public static boolean flagAm = true;
        public static boolean flagAn = true;
        public static boolean flagAo = true;
        public static boolean flagAp = true;
        public static boolean flagAq = true;
        public static boolean flagAr = true;
        public static boolean flagAs = true;
        public static boolean flagAt = true;
        public static boolean flagAu = true;
        public static boolean flagAv = true;
        public static boolean flagAw = true;
        public static boolean flagAx = true;
        public static boolean flagAy = true;
        public static boolean flagAz = true;
        public static boolean flagAA = true;
        public static boolean flagAB = true;
        public static boolean flagAC = true;
        public static boolean flagAD = true;
        public static boolean flagAE = true;

        public static int maxScore = 1600;
        public static boolean flagAG = true;
        public static boolean flagAH = true;
        public static boolean flagAI = true;
        public static boolean flagAJ = true;
        public static boolean flagAK = true;
        public static boolean flagAL = true;
        public static boolean flagAM = true;
}
