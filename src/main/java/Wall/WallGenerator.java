/*
 * Builds the block layout of one board layer and, one step at a time in the background, the cost
 * grids that steer it. generate splits a 10-column by 8-row region into random even-sized cells.
 * It fills each cell with blocks, taken from a template list or placed square by square and then
 * merged, charging them against a difficulty budget read from a cost grid. It writes every block
 * next to a copy mirrored across gridColumns, then the chosen layout's fixed blocks and a
 * GameData.layerInfo record. updateState ranks layouts against performanceEstimate, measures
 * visibility angles over wall faces and stores the result as patternSetB or patternSetC; all state
 * is static, and that build waits in state 0 until generate has allocated the buffers.
 */
package Wall;

/**
 * Grid rows 0..7 of every cost grid and of resultGrid stand for board rows 3..10: placement adds 3
 * to the row, accumulateCost subtracts 3 and computeCellCost reads board row row + 3.
 */
public final class WallGenerator {

    /**
     * Set by reset and cleared by generate once init has allocated the buffers; while it is true,
     * updateState stays in state 0 and does not touch the unallocated arrays.
     */
    public static boolean needsInit = true;
    public static boolean DEBUG = false;

    //grid parameters
    public static final int gridWidth = GameData.boardWidth;
    public static final int gridHeight = GameData.boardHeight;
    /**
     * Column count of every cost grid, of resultGrid and of patternSetC; a mirrored block is
     * placed at gridColumns minus its column minus its width.
     */
    public static final int gridColumns = gridWidth - 0;
    /**
     * Running estimate moved by adjustDifficulty and clamped there to 30000..3000000;
     * getDifficulty maps it to a budget, and rankTemplates measures each layout's distance from
     * it.
     */
    public static int performanceEstimate = 30000;

    /**
     * adaptCount counts adjustDifficulty calls and weights the old estimate; totalPerformance sums
     * the costs passed to accumulateCost; sampleCount is the divisor that turns that sum into an
     * average.
     */
    private static int adaptCount = 0,
                       totalPerformance = 0,
                       sampleCount = 0;

    //pairs of (ordinary, strong) roll thresholds, indexed by fill band
    private static final int[] probabilityTable = {
        100, 100,
        100, 100,
        50, 100,
        20, 90,
        10, 70,
        0, 50,
        0, 30,
        0, 0};

    //holds the cells of the cell currently being filled
    private static final int[] cellBuffer = new int[64];

    /**
     * One wall face per unit of the board's border; blockCodes and blockWeights get 200 further
     * slots for the four faces of each layout block.
     */
    public static final int perimeterLength = 2 * (gridWidth + gridHeight),
                            cellWidth = GameData.cellWidth,
                            cellHeight = GameData.cellHeight;

    //arctangent of (index / 256) in 1/1024 degree steps
    public static final int[] distanceTable = {0, 229, 458, 687, 916, 1145, 1374, 1603, 1832, 2061, 2290, 2519, 2748,
            2976, 3205, 3433, 3662, 3890, 4118, 4346, 4574, 4802, 5029, 5257, 5484, 5711, 5938, 6165, 6391, 6618, 6844,
            7070, 7296, 7521, 7746, 7971, 8196, 8421, 8645, 8869, 9093, 9317, 9540, 9763, 9986, 10208, 10431, 10652,
            10874, 11095, 11316, 11537, 11757, 11977, 12197, 12416, 12635, 12853, 13071, 13289, 13507, 13724, 13940,
            14157, 14373, 14588, 14803, 15018, 15232, 15446, 15660, 15873, 16085, 16297, 16509, 16720, 16931, 17142,
            17352, 17561, 17770, 17979, 18187, 18394, 18601, 18808, 19014, 19220, 19425, 19630, 19834, 20038, 20241,
            20444, 20646, 20848, 21049, 21250, 21450, 21649, 21848, 22047, 22245, 22443, 22640, 22836, 23032, 23227,
            23422, 23616, 23810, 24003, 24196, 24388, 24580, 24771, 24961, 25151, 25340, 25529, 25717, 25905, 26092,
            26278, 26464, 26649, 26834, 27018, 27202, 27385, 27568, 27750, 27931, 28112, 28292, 28471, 28650, 28829,
            29007, 29184, 29361, 29537, 29712, 29887, 30062, 30236, 30409, 30582, 30754, 30925, 31096, 31266, 31436,
            31605, 31774, 31942, 32109, 32276, 32442, 32608, 32773, 32938, 33101, 33265, 33428, 33590, 33751, 33913,
            34073, 34233, 34392, 34551, 34709, 34867, 35024, 35180, 35336, 35492, 35646, 35801, 35954, 36107, 36260,
            36412, 36563, 36714, 36864, 37014, 37163, 37312, 37460, 37607, 37754, 37901, 38047, 38192, 38337, 38481,
            38624, 38768, 38910, 39052, 39194, 39335, 39475, 39615, 39754, 39893, 40032, 40169, 40307, 40443, 40580,
            40715, 40850, 40985, 41119, 41253, 41386, 41519, 41651, 41782, 41913, 42044, 42174, 42303, 42432, 42561,
            42689, 42817, 42944, 43070, 43196, 43322, 43447, 43572, 43696, 43819, 43943, 44065, 44188, 44309, 44431,
            44551, 44672, 44792, 44911, 45030, 45148, 45266, 45384, 45501, 45618, 45734, 45849, 45965};

    /**
     * Indexed by a face's direction in edgeX. For layout faces (directions 0 to 3) it pushes the
     * endpoint one unit out of the square: direction 1 moves it left and direction 3 moves it
     * right. For the border directions 4 to 7 the shift points one unit into the board.
     */
    private static final int[] dirOffsetX = {
        0, -1, 0, 1, 0, 1, 0, -1
    };
    /**
     * The y counterpart: direction 0 moves the endpoint to a smaller y and direction 2 to a larger
     * y, just past the square's edge.
     */
    private static final int[] dirOffsetY = {
        -1, 0, 1, 0, 1, 0, -1, 0
    };

    /**
     * Indexed by a face's side field. Side 4, which all layout faces and most border faces carry,
     * adds nothing; sides 0 to 3 mark the first face of each border run.
     */
    private static final int[] edgeOffsetX = {0, 1, 0, -1, 0};
    /**
     * Together with edgeOffsetX: side 0 adds one to y, side 1 adds one to x, side 2 subtracts one
     * from y and side 3 subtracts one from x.
     */
    private static final int[] edgeOffsetY = {1, 0, -1, 0, 0};

    /**
     * When fixedMode or randomMode is set, this is the variant of every ordinary block. With
     * hasFallback it is instead added to the variant of each mirrored state-3 copy.
     */
    private static int fallbackValue = 0;
    private static boolean hasFallback = false;
    /**
     * generateLayout turns on at most one of hasFallback, fixedMode and randomMode per layout.
     * randomMode rerolls fallbackValue for each cell, while fixedMode keeps one value for the
     * whole layout.
     */
    private static boolean fixedMode = false;
    private static boolean randomMode = false;

    /**
     * minFitness and maxFitness bound the budget range over which placeCell scales its merge
     * chances; generateLayout sets them to 30000 and to twice the chosen grid's total cost.
     */
    public static int minFitness = 0;
    public static int maxFitness = 0;
    /**
     * Entries already written for the current layout, counted from start; each cell writes at
     * start + outputOffset.
     */
    private static int outputOffset = 0;
    /**
     * Counts entries, not pairs, written by the latest placeCell call. Each ordinary block adds
     * two, and the forced-edge path adds one per kept square plus one for the wall.
     */
    private static int emittedPairs = 0;
    private static int spareCount = 0;
    /**
     * Budget the latest cell consumed; generateLayout subtracts it only when that cell wrote at
     * least one entry.
     */
    private static int pendingCost = 0;
    /**
     * Set once the first edge wall (state 1) of the current layout is written; generateLayout
     * keeps filling cells past the budget until it is.
     */
    private static boolean firstEdgePlaced;
    /**
     * Set once the second edge wall (state 6) is written; it is only required when generate is
     * called with bothEdges.
     */
    private static boolean secondEdgePlaced;
    /**
     * Packed cells from splitRegion, reordered in place by shuffleCells.
     */
    private static int[] cellIndices;
    /**
     * The four entries of the 2x2 square being examined, top row first, so sumMasked can mask one
     * row by starting at index 0 or 2.
     */
    private static int[] quadBuffer;

    /**
     * Chosen in state 1: true rebuilds patternSetB and xTemplateId, false rebuilds patternSetC and
     * yTemplateId. The exception handler uses it to clear the matching id.
     */
    private static boolean usingXPool;
    /**
     * Layout index whose fixed blocks go with each cost grid: homeTemplateId with patternSetA,
     * xTemplateId with patternSetB and yTemplateId with patternSetC. The value -1 marks a grid
     * that is not ready, and generateLayout never picks it.
     */
    private static int homeTemplateId = 0;
    private static int xTemplateId = 1;
    private static int yTemplateId = -1;

    /**
     * Cost of each grid square, 8 rows of at least gridColumns entries. placeCell charges blocks
     * against these values and puts no block on a square whose cost is 0.
     */
    public static int[][] patternSetA = {{1925, 1931, 1927, 1927, 1927, 1921, 1914, 1914, 1910, 1904, 1898, 1896, 1890,
            1883, 1883, 1877, 1870, 1862, 1858, 1853},
            {1896, 1892, 1901, 1907, 1916, 1916, 1918, 1923, 1925, 1932, 1932, 1934, 1942, 1945, 1951, 1953, 1955, 1955,
            1955, 1957},
            {1819, 1814, 1817, 1822, 1826, 1824, 1827, 1821, 1819, 1821, 1821, 1824, 1824, 1827, 1826, 1827, 1827, 1822,
            1819, 1817},
            {1838, 1828, 1833, 1835, 1835, 1835, 1833, 1827, 1828, 1832, 1832, 1828, 1832, 1835, 1836, 1839, 1841, 1838,
            1833, 1835},
            {1864, 1858, 1853, 1853, 1852, 1846, 1838, 1834, 1828, 1822, 1819, 1819, 1819, 1818, 1821, 1821, 1817, 1814,
            1812, 1815},
            {1814, 1903, 1901, 1900, 1896, 1896, 1891, 1891, 1887, 1889, 1893, 1894, 1904, 1911, 1921, 1928, 1938, 1947,
            1954, 1851},
            {1915, 1892, 1883, 1876, 1867, 1853, 1844, 1842, 1836, 1837, 1835, 1833, 1842, 1844, 1853, 1863, 1873, 1881,
            1890, 1901},
            {2156, 2124, 2112, 2093, 2076, 2062, 2049, 2040, 2034, 2026, 2028, 2034, 2039, 2048, 2060, 2076, 2093, 2108,
            2121, 2136}};

    /**
     * Starts with the values shown and is overwritten by copyResultTo when a background build for
     * the X pool finishes.
     */
    public static int[][] patternSetB = {{2151, 1908, 1992, 2065, 2140, 2204, 2153, 1910, 1822, 0, 0, 1780, 1909, 2153,
            2204, 2147, 2072, 1996, 1914, 2147},
            {1800, 2131, 1890, 1974, 2019, 2062, 2115, 2104, 2075, 15692, 14485, 2149, 2143, 2125, 2051, 1987, 1934,
            1846, 2073, 1752},
            {1758, 1694, 1722, 1777, 1858, 1821, 1902, 1941, 1908, 0, 0, 1850, 1930, 1897, 1837, 1882, 1813, 1763, 1741,
            1796},
            {1674, 1662, 1606, 1646, 1713, 1717, 1849, 2000, 2086, 9323, 9257, 2086, 2001, 1858, 1720, 1711, 1643, 1604,
            1661, 1664},
            {1907, 1784, 1748, 1684, 1661, 1697, 1848, 1939, 2142, 0, 0, 2147, 1936, 1848, 1701, 1665, 1687, 1744, 1780,
            1893},
            {2092, 2032, 1951, 1900, 1852, 1746, 1783, 2011, 2436, 7955, 7912, 2560, 2006, 1779, 1739, 1843, 1891, 1939,
            2017, 2064},
            {2748, 2608, 2533, 2467, 2357, 2255, 2163, 2772, 3842, 0, 0, 3787, 2778, 2172, 2268, 2376, 2497, 2570, 2651,
            2773},
            {6498, 6240, 6016, 5812, 5602, 5346, 5167, 5010, 4936, 1395, 1395, 4936, 5012, 5165, 5338, 5590, 5794, 5995,
            6210, 6425}};

    /**
     * Allocated by init and filled only when a background build for the Y pool finishes;
     * yTemplateId starts at -1, so generateLayout does not pick this grid before then.
     */
    public static int[][] patternSetC = null;

    //template lists: entry count, then entries of (block count, minimum difficulty, next entry, block codes...)
    public static int[] template2x4 = {6, 4, 1, 8, 564133920, 564133921, 563085314, 563085315, 4, 1, 15, 564133888,
            564133889, 564133922, 564133923, 4, 1, 22, 564133920, 564133889, 564133922, 564133891, 4, 1, 29, 563085312,
            563085345, 563085314, 563085347, 3, 1, 35, 1099956224, 564133922, 564133891, 2, 1, 1, 1099956225,
            1099956227};
    /**
     * Each next index points at another entry, and the last one points back to 1, so the list is a
     * ring that placeCell can walk from any entry. In this list the entries start at 1, 6, 11 and
     * 18.
     */
    public static int[] template4x2 = {4, 2, 1, 6, 1101004800, 1101004865, 2, 1, 11, 1101004864, 1101004801, 4, 1, 18,
            563085312, 563085376, 563085345, 563085409, 2, 1, 1, 1101004801, 1101004865};
    public static int[] template4x4 = {11, 4, 1, 8, 563085312, 563085408, 563085315, 563085411, 4, 1, 15, 563085313,
            564133953, 563085346, 564133986, 5, 1, 23, 563085312, 563085408, 1637875745, 563085315, 563085411, 4, 1, 30,
            1637875712, 1636827200, 1637875714, 1636827202, 2, 1, 35, 1636827200, 1636827138, 2, 1, 40, 1637875712,
            1637875778, 4, 1, 47, 1099956288, 1099956225, 1099956290, 1099956227, 4, 1, 54, 1101004800, 1101004865,
            1101004802, 1101004867, 4, 1, 61, 1101004800, 1101004864, 1101004802, 1101004866, 4, 1, 68, 1101004800,
            564133984, 564133891, 1101004867, 4, 1, 1, 564133888, 1101004864, 1101004803, 564133987};
    /**
     * The minimum-difficulty field here runs from 1 to 3 and is compared with
     * GameScreen.difficulty, so a higher setting allows more entries.
     */
    public static int[] template6x6 = {26, 4, 1, 8, 1637875776, 1637875714, 1637875842, 1637875780, 5, 1, 16,
            1637875712, 1637875840, 1637875778, 1637875716, 1637875844, 7, 1, 26, 1099956288, 1099956225, 1099956353,
            1637875778, 1099956228, 1099956356, 1099956293, 7, 1, 36, 1636827200, 1099956225, 1099956353, 1101004804,
            1101004932, 564133893, 564134053, 16, 1, 55, 1101004800, 1101004864, 1101004928, 564133889, 564134049,
            564133890, 564134050, 564133891, 564133955, 564134051, 564133892, 564133956, 564134052, 1101004805,
            564133957, 564134053, 10, 1, 68, 1101004832, 1101004896, 564133921, 564134017, 1099956227, 1099956355,
            563085348, 563085444, 563085349, 563085445, 8, 1, 79, 1101004800, 1101004864, 1637875840, 564133889,
            564133890, 564133891, 1637875716, 1101004933, 18, 1, 100, 564133889, 564133921, 564133953, 564133985,
            564134017, 564134049, 564133891, 564133923, 564133955, 564133987, 564134019, 564134051, 563085317,
            563085349, 563085381, 563085413, 563085445, 563085477, 12, 1, 115, 564133888, 563085408, 564133921,
            563085441, 564133954, 563085474, 563085315, 564133987, 563085348, 564134020, 563085381, 564134053, 8, 2,
            126, 1110443008, 1110443072, 1637875840, 573572097, 573572098, 573572099, 1637875716, 1101004933, 18, 2,
            147, 573572128, 573572192, 573572256, 573572129, 573572193, 573572257, 573572130, 573572194, 573572258,
            573572131, 573572195, 573572259, 573572132, 573572196, 573572260, 573572133, 573572197, 573572261, 18, 2,
            168, 564133920, 573572192, 564134048, 573572129, 564133985, 573572257, 564133922, 573572194, 564134050,
            573572131, 564133987, 573572259, 564133924, 573572196, 564134052, 573572133, 564133989, 573572261, 12, 2,
            183, 573572160, 564134048, 573572129, 564134017, 573572098, 564133986, 564133955, 573572259, 564133924,
            573572228, 564133893, 573572197, 7, 2, 193, 1110443072, 1110443009, 1110443137, 1637875778, 1110443012,
            1110443140, 1110443077, 8, 2, 204, 1110443008, 1110443136, 1101004865, 1647313922, 1647314050, 1101004868,
            1110443013, 1110443141, 16, 2, 223, 1110443008, 1110443072, 1110443136, 573572097, 573572257, 573572098,
            573572258, 573572099, 573572163, 573572259, 573572100, 573572164, 573572260, 1110443013, 573572165,
            573572261, 10, 3, 236, 1119882272, 1119882336, 573572129, 573572225, 1119882243, 1119882371, 573572132,
            573572228, 573572133, 573572229, 8, 3, 247, 1119882240, 1119882304, 1656753280, 583011329, 583011330,
            583011331, 1656753156, 1119882373, 8, 3, 258, 1110443008, 1110443072, 1656753280, 573572097, 573572098,
            573572099, 1656753156, 1110443141, 18, 3, 279, 564133889, 564133921, 564133953, 564133985, 564134017,
            564134049, 564133891, 573572131, 564133955, 573572195, 564134019, 573572259, 583011333, 564133925,
            583011397, 564133989, 583011461, 564134053, 18, 3, 300, 573572096, 573572128, 573572160, 573572192,
            573572224, 573572256, 583011330, 583011362, 583011394, 583011426, 583011458, 583011490, 573572100,
            573572132, 573572164, 573572196, 573572228, 573572260, 18, 3, 321, 583011329, 583011361, 583011393,
            583011425, 583011457, 583011489, 573572099, 573572131, 573572163, 573572195, 573572227, 573572259,
            583011333, 583011365, 583011397, 583011429, 583011461, 583011493, 18, 3, 342, 583011328, 583011392,
            583011456, 583011329, 583011393, 583011457, 583011330, 583011394, 583011458, 583011331, 583011395,
            583011459, 583011332, 583011396, 583011460, 583011333, 583011397, 583011461, 12, 3, 357, 573572096,
            583011424, 573572129, 583011457, 573572162, 583011490, 583011331, 573572195, 583011364, 573572228,
            583011397, 573572261, 7, 3, 367, 1110443072, 1110443009, 1110443137, 1656753218, 1110443012, 1110443140,
            1110443077, 16, 3, 1, 1119882240, 1119882304, 1119882368, 583011329, 583011489, 583011330, 583011490,
            583011331, 583011395, 583011491, 583011332, 583011396, 583011492, 1119882245, 583011397, 583011493};
    public static int[] template6x2 = {4, 2, 1, 6, 1637875712, 1637875840, 6, 1, 15, 563085344, 563085408, 563085472,
            563085313, 563085377, 563085441, 3, 1, 21, 1099956288, 1099956225, 1099956353, 3, 1, 1, 1099956224,
            1099956352, 1099956289};
    public static int[] template4x6 = {19, 12, 1, 16, 564133888, 564133984, 564133889, 564133985, 564133890,
            564133986, 564133891, 564133987, 564133892, 564133988, 564133893, 564133989, 6, 1, 25, 1101004800,
            1101004801, 1101004802, 1101004803, 1101004804, 1101004805, 6, 1, 34, 1101004800, 1101004801, 1101004865,
            1101004804, 1101004868, 1101004805, 6, 1, 43, 1101004864, 1101004801, 1101004865, 1101004804, 1101004868,
            1101004869, 6, 1, 52, 1101004864, 1101004865, 1101004866, 1101004867, 1101004868, 1101004869, 3, 1, 58,
            1637875712, 1637875714, 1637875716, 3, 1, 64, 1637875776, 1637875778, 1637875780, 12, 2, 79, 564133888,
            573572192, 573572097, 564133985, 564133890, 573572194, 573572099, 564133987, 564133892, 573572196,
            573572101, 564133989, 6, 2, 88, 1101004800, 1101004801, 1110443010, 1110443011, 1101004804, 1101004805, 6,
            2, 97, 1101004864, 1101004865, 1110443074, 1110443075, 1101004868, 1101004869, 6, 2, 106, 1101004800,
            1110443009, 1110443073, 1110443012, 1110443076, 1101004805, 6, 2, 115, 1101004864, 1110443009, 1110443073,
            1110443012, 1110443076, 1101004869, 3, 2, 121, 1647313920, 1637875714, 1647313924, 3, 2, 127, 1647313984,
            1637875778, 1647313988, 12, 3, 142, 564133888, 583011424, 583011329, 564133985, 564133890, 583011426,
            583011331, 564133987, 564133892, 583011428, 583011333, 564133989, 6, 3, 151, 1101004800, 1110443009,
            1119882242, 1119882243, 1110443012, 1101004805, 6, 3, 160, 1101004864, 1110443073, 1119882306, 1119882307,
            1110443076, 1101004869, 3, 3, 166, 1656753152, 1637875714, 1656753156, 3, 3, 1, 1656753216, 1637875778,
            1656753220};
    public static int[] template4x8 = {19, 16, 1, 20, 564133888, 564133984, 564133889, 564133985, 564133890,
            564133986, 564133891, 564133987, 564133892, 564133988, 564133893, 564133989, 564133894, 564133990,
            564133895, 564133991, 8, 1, 31, 1101004800, 1101004801, 1101004802, 1101004803, 1101004804, 1101004805,
            1101004806, 1101004807, 8, 1, 42, 1101004800, 1101004801, 1101004802, 1101004866, 1101004805, 1101004869,
            1101004806, 1101004807, 8, 1, 53, 1101004864, 1101004865, 1101004802, 1101004866, 1101004805, 1101004869,
            1101004870, 1101004871, 8, 1, 64, 1101004864, 1101004865, 1101004866, 1101004867, 1101004868, 1101004869,
            1101004870, 1101004871, 4, 1, 71, 1637875712, 1637875714, 1637875716, 1637875718, 4, 1, 78, 1637875776,
            1637875778, 1637875780, 1637875782, 16, 2, 97, 564133888, 573572192, 573572097, 564133985, 564133890,
            573572194, 573572099, 564133987, 564133892, 573572196, 573572101, 564133989, 564133894, 573572198,
            573572103, 564133991, 8, 2, 108, 1101004800, 1101004801, 1101004802, 1110443011, 1110443012, 1101004805,
            1101004806, 1101004807, 8, 2, 119, 1101004864, 1101004865, 1101004866, 1110443075, 1110443076, 1101004869,
            1101004870, 1101004871, 8, 2, 130, 1101004800, 1101004801, 1110443010, 1110443074, 1110443013, 1110443077,
            1101004806, 1101004807, 8, 2, 141, 1101004864, 1101004865, 1110443010, 1110443074, 1110443013, 1110443077,
            1101004870, 1101004871, 4, 2, 148, 1647313920, 1637875714, 1637875716, 1647313926, 4, 2, 155, 1647313984,
            1637875778, 1637875780, 1647313990, 16, 3, 174, 564133888, 583011424, 583011329, 564133985, 564133890,
            583011426, 583011331, 564133987, 564133892, 583011428, 583011333, 564133989, 564133894, 583011430,
            583011335, 564133991, 8, 3, 185, 1101004800, 1101004801, 1110443010, 1119882243, 1119882244, 1110443013,
            1101004806, 1101004807, 8, 3, 196, 1101004864, 1101004865, 1110443074, 1119882307, 1119882308, 1110443077,
            1101004870, 1101004871, 4, 3, 203, 1656753152, 1637875714, 1637875716, 1656753158, 4, 3, 1, 1656753216,
            1637875778, 1637875780, 1656753222};

    /**
     * One random mode from 0 to 2 per template fill for each of the three variant groups, read by
     * selectVariant.
     */
    private static int pickA,
                       pickB,
                       pickC;

    /**
     * Flipped on every choosePattern call, so in mode 1 consecutive blocks of one group alternate
     * between two variants.
     */
    private static boolean toggleA,
                           toggleB,
                           toggleC;

    /**
     * Stage of the background build: 0 idle, 1 choose and set up, 2 visibility passes, 3 grid
     * costs, 4 normalize and publish. State 5 has no case, so updateState does nothing further
     * there.
     */
    public static int state = 0;
    /**
     * insertIndex is where the next newly seen face is swapped to, and passCount counts finished
     * passes. cursor is the face being tested, and scanStart..scanEnd are the faces found in the
     * previous pass. row and column address the square in computeCellCost, and costDelta and
     * costAverage are outputs of measureVisibility.
     */
    private static int insertIndex = 0,
                       passCount = 0,
                       cursor = 0,
                       scanStart,
                       scanEnd,
                       row = 0,
                       column = 0,
                       costDelta,
                       costAverage;
    /**
     * Number of wall faces in blockCodes: the border faces plus four per layout block.
     */
    public static int blockTotal;

    /**
     * Corners of the square tested in computeCellCost as x, y pairs: index 0 is (x, y), 2 is (x, y
     * + h), 4 is (x + w, y + h) and 6 is (x + w, y).
     */
    private static int[] boundsBuffer;

    //corner indices into boundsBuffer by relative row and column position
    private static int[][][] adjacencyTable = {
        {{2, 6}, {0, 6}, {0, 4}},
        {{0, 2}, {0, 0}, {6, 4}},
        {{0, 4}, {2, 4}, {2, 6}}
    };

    /**
     * Packed wall faces built by buildBlockList. processBlockPass reorders them, so after a swap a
     * face's position no longer equals its index field.
     */
    private static int[] blockCodes = new int[perimeterLength + 200];

    /**
     * Indexed by each face's index field rather than its array position, so the weights stay
     * attached when blockCodes is reordered.
     */
    private static int[] blockWeights = new int[perimeterLength + 200];

    /**
     * Holds the packed cost and angle per grid square, then the normalized value, which state 4
     * copies into a pattern set.
     */
    private static int[][] resultGrid;

    /**
     *  block count, difficulty range (low, high), 0, then (type, column, row) for each block
     */
    public static int[][] templates = {
        {0, 20000, 60000, 0},
        {8, 30000, 80000, 0, 1, 0 + gridWidth / 2 - 1, 3, 1, 0 + gridWidth / 2 + 0, 3, 1, 0 + gridWidth / 2 - 1, 5, 1,
            0 + gridWidth / 2 + 0, 5, 1, 0 + gridWidth / 2 - 1, 7, 1, 0 + gridWidth / 2 + 0, 7, 1, 0 + gridWidth / 2 - 1,
            9, 1, 0 + gridWidth / 2 + 0, 9},
        {16, 40000, 90000, 0, 1, 0 + gridWidth / 2 - 8, 5, 1, 0 + gridWidth / 2 - 3, 5, 1, 0 + gridWidth / 2 + 2, 5, 1,
            0 + gridWidth / 2 + 7, 5, 1, 0 + gridWidth / 2 - 8, 6, 1, 0 + gridWidth / 2 - 3, 6, 1, 0 + gridWidth / 2 + 2,
            6, 1, 0 + gridWidth / 2 + 7, 6, 1, 0 + gridWidth / 2 - 8, 7, 1, 0 + gridWidth / 2 - 3, 7, 1,
            0 + gridWidth / 2 + 2, 7, 1, 0 + gridWidth / 2 + 7, 7, 1, 0 + gridWidth / 2 - 8, 8, 1, 0 + gridWidth / 2 - 3,
            8, 1, 0 + gridWidth / 2 + 2, 8, 1, 0 + gridWidth / 2 + 7, 8},
        {12, 50000, 110000, 0, 1, 0 + gridWidth / 2 - 3, 6, 1, 0 + gridWidth / 2 - 2, 6, 1, 0 + gridWidth / 2 - 1, 6, 1,
            0 + gridWidth / 2 + 0, 6, 1, 0 + gridWidth / 2 + 1, 6, 1, 0 + gridWidth / 2 + 2, 6, 1, 0 + gridWidth / 2 - 3,
            7, 1, 0 + gridWidth / 2 - 2, 7, 1, 0 + gridWidth / 2 - 1, 7, 1, 0 + gridWidth / 2 + 0, 7, 1,
            0 + gridWidth / 2 + 1, 7, 1, 0 + gridWidth / 2 + 2, 7},
        {12, 60000, 120000, 0, 1, 0 + gridWidth / 2 - 1, 4, 1, 0 + gridWidth / 2 + 0, 4, 1, 0 + gridWidth / 2 - 4, 6, 1,
            0 + gridWidth / 2 - 3, 6, 1, 0 + gridWidth / 2 + 2, 6, 1, 0 + gridWidth / 2 + 3, 6, 1, 0 + gridWidth / 2 - 4,
            7, 1, 0 + gridWidth / 2 - 3, 7, 1, 0 + gridWidth / 2 + 2, 7, 1, 0 + gridWidth / 2 + 3, 7, 1,
            0 + gridWidth / 2 - 1, 9, 1, 0 + gridWidth / 2 + 0, 9},
        {18, 80000, 150000, 0, 1, 0 + gridWidth / 2 - 4, 4, 1, 0 + gridWidth / 2 - 3, 4, 1, 0 + gridWidth / 2 + 2, 4, 1,
            0 + gridWidth / 2 + 3, 4, 1, 0 + gridWidth / 2 - 8, 5, 1, 0 + gridWidth / 2 + 7, 5, 1, 0 + gridWidth / 2 - 1,
            5, 1, 0 + gridWidth / 2 + 0, 5, 1, 0 + gridWidth / 2 - 8, 6, 1, 0 + gridWidth / 2 + 7, 6, 1,
            0 + gridWidth / 2 - 1, 7, 1, 0 + gridWidth / 2 + 0, 7, 1, 0 + gridWidth / 2 - 8, 7, 1, 0 + gridWidth / 2 + 7,
            7, 1, 0 + gridWidth / 2 - 4, 9, 1, 0 + gridWidth / 2 - 3, 9, 1, 0 + gridWidth / 2 + 2, 9, 1,
            0 + gridWidth / 2 + 3, 9},
        {20, 100000, 200000, 0, 1, 0 + gridWidth / 2 - 5, 4, 1, 0 + gridWidth / 2 - 4, 4, 1, 0 + gridWidth / 2 + 3, 4, 1,
            0 + gridWidth / 2 + 4, 4, 1, 0 + gridWidth / 2 - 3, 5, 1, 0 + gridWidth / 2 - 2, 5, 1, 0 + gridWidth / 2 + 1,
            5, 1, 0 + gridWidth / 2 + 2, 5, 1, 0 + gridWidth / 2 - 1, 6, 1, 0 + gridWidth / 2 + 0, 6, 1,
            0 + gridWidth / 2 - 1, 7, 1, 0 + gridWidth / 2 + 0, 7, 1, 0 + gridWidth / 2 - 3, 8, 1, 0 + gridWidth / 2 - 2,
            8, 1, 0 + gridWidth / 2 + 1, 8, 1, 0 + gridWidth / 2 + 2, 8, 1, 0 + gridWidth / 2 - 5, 9, 1,
            0 + gridWidth / 2 - 4, 9, 1, 0 + gridWidth / 2 + 3, 9, 1, 0 + gridWidth / 2 + 4, 9},
        {12, 150000, 300000, 0, 1, 0 + gridWidth / 2 - 8, 9, 1, 0 + gridWidth / 2 - 7, 9, 1, 0 + gridWidth / 2 - 6, 9, 1,
            0 + gridWidth / 2 - 5, 9, 1, 0 + gridWidth / 2 - 2, 9, 1, 0 + gridWidth / 2 - 1, 9, 1, 0 + gridWidth / 2 + 0,
            9, 1, 0 + gridWidth / 2 + 1, 9, 1, 0 + gridWidth / 2 + 4, 9, 1, 0 + gridWidth / 2 + 5, 9, 1,
            0 + gridWidth / 2 + 6, 9, 1, 0 + gridWidth / 2 + 7, 9}
    };
    /**
     * Layout whose fixed blocks generateLayout appends after the cells of the layer it is
     * building.
     */
    public static int[] currentTemplate = templates[0];
    /**
     * selectedTemplate and selectedLayout name the layout the background build measures; state 4
     * stores selectedTemplate as the new pool id.
     */
    public static int selectedTemplate = 0;
    public static int[] selectedLayout = null;
    /**
     * One (distance, layout id) pair for every layout except index 0.
     */
    private static int[] rankedTemplates;

    /**
     * Every cell splitRegion emits has even sides of at least 2, and the cells do not overlap
     * inside a 10 by 8 region, so at most 20 of them fill cellIndices' 32 slots.
     */
    private static void init() {
        cellIndices = new int[32];
        quadBuffer = new int[4];
        resultGrid = new int[8][gridColumns];
        boundsBuffer = new int[8];
        rankedTemplates = new int[2 * (templates.length - 1)];
        patternSetC = new int[8][gridColumns];
    }

    /**
     * Starts a new measurement; sampleCount starts at 1 so that adjustDifficulty can divide right
     * away.
     */
    public static void resetPerformance() {
        totalPerformance = 0;
        sampleCount = 1;
    }

    /**
     * Adds one to the divisor adjustDifficulty uses for its average.
     */
    public static void recordSample() {
        sampleCount++;
    }

    /**
     * Adds the measured cost of one block to totalPerformance. y is a board row, so 3 is taken off
     * to reach the grid row; set IDs other than 0, 1 and 2 are ignored.
     */
    public static void accumulateCost(int setID, int type, int state, int x, int y) {
        int[][] set;
        if (setID == 0) {
            set = patternSetA;
        } else if (setID == 1) {
            set = patternSetB;
        } else if (setID == 2) {
            set = patternSetC;
        } else {
            return;
        }

        totalPerformance += measureArea(set, type, state, 0, 0, x, y - 3);
    }

    /**
     * Blends the average measured cost into performanceEstimate as a running mean. With an
     * estimate of 30000 the window is 15000..45000, so a first average of 60000 is clipped to
     * 45000. With adaptCount 1, the new estimate is (30000 × 1 + 45000) / 2 = 37500. Outside
     * difficulties 1 to 4 the window is 0..0, so the sample counts as 0.
     */
    public static void adjustDifficulty() {
        int lower = 0,
            upper = 0;

        adaptCount++;

        switch (GameScreen.difficulty) {
            case 1:
            case 2:
            case 3:
            case 4:
                lower = 50 * performanceEstimate / 100;
                upper = 150 * performanceEstimate / 100;
                break;
            default:
                break;
        }

        new StringBuffer().append("threshold min ").append(lower).toString();
        new StringBuffer().append("threshold max ").append(upper).toString();

        // sampleCount starts at 0, so resetPerformance must run before the first call.
        int recordedPerformance = totalPerformance / sampleCount;

        new StringBuffer().append("old performance was ").append(performanceEstimate)
                .append(" and the current performance was ").append(recordedPerformance).toString();

        if (recordedPerformance <= lower) recordedPerformance = lower;
        else if (recordedPerformance >= upper) recordedPerformance = upper;

        // adaptCount was already incremented, so after n calls the old estimate carries weight n
        // and the new sample weight 1.
        performanceEstimate = (performanceEstimate * adaptCount + recordedPerformance) / (adaptCount + 1);
        performanceEstimate = Math.max(30000, Math.min(3000000, performanceEstimate));

        new StringBuffer().append("new performance is ").append(performanceEstimate).toString();
    }

    /**
     * Maps performanceEstimate linearly from the start range onto the end range of the current
     * difficulty and clamps the result to the end range. At difficulty 2, an estimate of 60000
     * lies halfway between 40000 and 80000 and gives 40000 + 20000 / 2 = 50000. Only difficulties
     * 1 to 4 set these ranges.
     */
    public static int getDifficulty() {
        int minStart = 0,
            maxStart = 0;

        int minEnd = 0,
            maxEnd = 0;

        switch (GameScreen.difficulty) {
            case 1:
                minStart = 30000;
                maxStart = 60000;
                minEnd = 30000;
                maxEnd = 45000;
                break;
            case 2:
                minStart = 40000;
                maxStart = 80000;
                minEnd = 40000;
                maxEnd = 60000;
                break;
            case 3:
                minStart = 50000;
                maxStart = 100000;
                minEnd = 50000;
                maxEnd = 100000;
                break;
            case 4:
                minStart = 80000;
                maxStart = 320000;
                minEnd = 80000;
                maxEnd = 3000000;
                break;
            default:
                break;
        }

        // The product is computed in long because, at difficulty 4, (3000000 - 80000) times a
        // large estimate difference exceeds the int range.
        int max = Math.max(minEnd, Math.min(maxEnd, (int) ((long) (maxEnd - minEnd) * (performanceEstimate - minStart) / (maxStart - minStart)) + minEnd));
        new StringBuffer().append("getDifficulty() == ").append(max).toString();
        return max;
    }

    /**
     * Allocates the buffers on the first call or after reset, then writes one layer's blocks at
     * GameData.blockData[start...] and returns how many entries it wrote.
     */
    public static int generate(int slot, int start, int difficulty, boolean bothEdges) {
        if (needsInit) {
            init();
            needsInit = false;
        }

        return generateLayout(difficulty, slot, start, bothEdges);
    }

    /**
     * Clears both edge-wall flags first, because placeCell reads and sets them across all cells of
     * this layout.
     */
    private static int generateLayout(int difficulty, int slot, int start, boolean bothEdges) {
        int[][] set = null;
        firstEdgePlaced = false;
        secondEdgePlaced = false;

        // Only a 10-column region is split; every block from it is written together with a copy
        // mirrored across gridColumns.
        int count = splitRegion(0, 0, 0, 10, 8, 10);
        shuffleCells(count);

        int setID = 0;
        int selector = -1;

        // At difficulty 4 a random cost grid is drawn, retrying while its id is -1. patternSetA's
        // id is 0, so a draw of 0 always ends the loop.
        if (GameScreen.difficulty == 4) {
            //retry until a pattern set with a ready template is picked
            while (selector == -1) {
                switch (Math.abs(GameData.random.nextInt()) % 3) {
                    case 0:
                        setID = 0;
                        selector = homeTemplateId;
                        set = patternSetA;
                        break;
                    case 1:
                        setID = 1;
                        selector = xTemplateId;
                        set = patternSetB;
                        break;
                    case 2:
                        setID = 2;
                        selector = yTemplateId;
                        set = patternSetC;
                        break;
                    default:
                        break;
                }
            }
            currentTemplate = templates[selector];
        } else {
            currentTemplate = templates[homeTemplateId];
            set = patternSetA;
        }

        minFitness = 30000;
        // Twice the chosen grid's total cost; together with minFitness it scales the merge chances
        // in placeCell.
        maxFitness = 4 * sumGrid(set) / 2;

        fallbackValue = 0;
        hasFallback = false;
        fixedMode = false;
        randomMode = false;

        // Rolls 0..14 (15%) turn on hasFallback with value 1, and 15..24 (10%) turn on fixedMode
        // with one value from 0 to 2. Rolls 25..44 (20%) turn on randomMode, and the rest choose
        // variants per block.
        int rnd = Math.abs(GameData.random.nextInt()) % 100;
        if (rnd < 15) {
            hasFallback = true;
            fallbackValue = 1;
        } else if (rnd < 25) {
            fixedMode = true;
            fallbackValue = Math.abs(GameData.random.nextInt()) % 3;
        } else if (rnd < 45) {
            randomMode = true;
        }

        int placed = 0;
        // Half of the grid's squares, matching the half that is generated; threshold is the budget
        // per square. With 20 columns and a budget of 50000, that is 80 squares at 625 each.
        int numSquares = gridColumns * 8 / 2;
        int threshold = difficulty / numSquares;
        int remaining = difficulty;

        outputOffset = 0;

        for (int i = 0; i < count; i++) {
            int cellWidth = getCellWidth(cellIndices[i]);
            int cellHeight = getCellHeight(cellIndices[i]);

            // Target cost for this cell and its upper tolerance, which adds 10% plus 1. The gap is
            // therefore at least 1, and placeCell's modulo never divides by zero. A 4x4 cell at
            // 625 per square gets 10000 and 11001.
            int max = Math.max(0, cellWidth * cellHeight * threshold);
            int nextMax = max + 10 * max / 100 + 1;

            // A cell is still filled after the budget runs out until the first edge wall is
            // placed, and on layers with both edges also the second.
            if (remaining > 0 || !firstEdgePlaced || (bothEdges && !secondEdgePlaced)) {
                if (randomMode) fallbackValue = Math.abs(GameData.random.nextInt()) % 3;

                placeCell(set, i, count, start + outputOffset + 0, max, nextMax, difficulty, bothEdges);

                // A cell that wrote nothing, such as one over an all-zero area, neither moves the
                // output position nor spends budget.
                if (emittedPairs > 0) {
                    outputOffset += emittedPairs;
                    remaining -= pendingCost;
                }
            }

            // Spreads the remaining budget over the squares not yet visited: 40000 left over 64
            // squares gives 625 each. When no squares remain, the old threshold is kept and no
            // division by zero occurs.
            if ((numSquares -= cellWidth * cellHeight) > 0) {
                threshold = remaining / numSquares;
            }
        }

        //fixed blocks of the current template
        for (int p = 4; p < 3 * currentTemplate[0] + 4; p += 3) {
            // Each (type, column, row) triple from index 4 on becomes a state-2 block written
            // after all cell output; placed counts them.
            GameData.blockData[placed + outputOffset + start] = GameData.packBlock(currentTemplate[p + 0], 2, 5, 0, 0,
                    currentTemplate[p + 1], currentTemplate[p + 2]);
            placed++;
        }

        // Records the layer with 3 in the level byte, gridColumns by 8 as its size, and the budget
        // spent, floored at 0.
        setBlockData(slot, start, placed + outputOffset, outputOffset, 0, 3, gridColumns, 8, setID, Math.max(0, difficulty - remaining));

        return placed + outputOffset;
    }

    /**
     * Fills the eight GameData.layerInfo fields of a slot. Field 1 holds the entry count, 2 the
     * offset, and 3 mode, level, columns and rows as one byte each from high to low. Field 4 holds
     * slot × (layerHeight - boardHeight) × cellHeight, 5 the set ID, 6 the consumed budget and 7
     * the start index. Mode 0, level 3, 20 columns and 8 rows pack to 0x00031408.
     */
    private static void setBlockData(int slot, int start, int length, int offset, int mode, int level,
                                     int columns, int rows, int setID, int consumed) {
        GameData.layerInfo[slot][0] = 0;
        GameData.layerInfo[slot][1] = length;
        GameData.layerInfo[slot][2] = offset;
        GameData.layerInfo[slot][3] = (mode & 0xff) << 24 | (level & 0xff) << 16 | (columns & 0xff) << 8 | rows & 0xff;
        GameData.layerInfo[slot][4] = slot * (GameData.layerHeight - GameData.boardHeight) * GameData.cellHeight;
        GameData.layerInfo[slot][5] = setID;
        GameData.layerInfo[slot][6] = consumed;
        GameData.layerInfo[slot][7] = start;
    }

    /**
     * Recursively cuts a region into four at random even offsets, appends each resulting cell to
     * cellIndices and returns the new count. A region with both sides above 2 and at most 8 stays
     * whole when the roll exceeds 50, which 49 of 100 values do; otherwise it is split. A region
     * with a side of 2 or less becomes a cell directly, and an empty one is dropped. Offsets are
     * multiples of 2, so a 10 by 8 start only ever yields even sides, which placeCell's 2x2 loops
     * rely on.
     */
    private static int splitRegion(int numCells, int cellX, int cellY, int cellWidth, int cellHeight, int gridWidth) {
        int count = numCells;

        if (cellWidth > 2 && cellHeight > 2) {
            if (cellWidth <= 8 && cellHeight <= 8 && Math.abs(GameData.random.nextInt() % 100) > 50) {
                //keep this region as a single cell
                if (cellX < gridWidth) {
                    // Clipped at the gridWidth parameter, which inside this method hides the field
                    // of the same name.
                    cellIndices[count++] = packCell(cellX, cellY, Math.min(cellWidth, gridWidth - cellX), cellHeight);
                }
            } else {
                // Each offset is a multiple of 2 from 0 to side - 2. An offset of 0 leaves the
                // quarters on one side empty, so the size check drops them, while the others span
                // the whole side and are split again.
                int xOffset = 2 * (Math.abs(GameData.random.nextInt()) % (cellWidth / 2));
                int yOffset = 2 * (Math.abs(GameData.random.nextInt()) % (cellHeight / 2));

                // Quarter 0 covers the low-x, low-y part, quarter 1 the high-x part, quarter 2 the
                // high-y part, and quarter 3 both.
                for (int i = 0; i < 4; i++) {
                    int xStart = cellX + (i == 1 || i == 3 ? xOffset : 0);
                    int yStart = cellY + (i == 2 || i == 3 ? yOffset : 0);
                    int width = i == 0 || i == 2 ? xOffset : cellWidth - xOffset;
                    int height = i == 0 || i == 1 ? yOffset : cellHeight - yOffset;

                    count = splitRegion(count, xStart, yStart, width, height, gridWidth);
                }
            }
        } else if (cellX < gridWidth && cellWidth > 0 && cellHeight > 0) {
            cellIndices[count++] = packCell(cellX, cellY, Math.min(cellWidth, gridWidth - cellX), cellHeight);
        }

        return count;
    }

    /**
     * Swaps each position i with a random position below size, and size shrinks by one per step,
     * so later positions draw from an ever smaller prefix.
     */
    private static void shuffleCells(int count) {
        int rndIndex;
        int temp;
        int size = count;

        for (int i = 0; i < count; i++) {
            rndIndex = Math.abs(GameData.random.nextInt()) % size;

            temp = cellIndices[i];
            cellIndices[i] = cellIndices[rndIndex];
            cellIndices[rndIndex] = temp;
            size--;
        }
    }

    /**
     * Fills one cell of cellBuffer and writes its blocks to blockData from start, setting
     * emittedPairs and pendingCost. It either takes a template whose measured cost falls within
     * [threshold, nextThreshold], or places single blocks square by square under a random cap and
     * then merges 2x2 squares into larger blocks. Each block is written beside its mirrored copy,
     * and a 2x2 block becomes an edge wall while one is still due. If none has appeared by the
     * last cells, an edge wall is forced.
     */
    private static void placeCell(int[][] area, int index, int cellCount, int start, int threshold, int nextThreshold, int budget, boolean bothEdges) {
        int cellX = getCellColumn(cellIndices[index]);
        int cellY = getCellRow(cellIndices[index]);
        int cellWidth = getCellWidth(cellIndices[index]);
        int cellHeight = getCellHeight(cellIndices[index]);

        // Random cap in [threshold, nextThreshold); the caller makes the gap at least 1.
        int maxCap = threshold + Math.abs(GameData.random.nextInt()) % (nextThreshold - threshold);
        int largeBlocks = 0;
        int weightTotal = 0;

        // Cleared before the early returns, so the caller sees zero output and zero cost for a
        // skipped cell.
        emittedPairs = 0;
        spareCount = 0;
        pendingCost = 0;

        for (int i = 0; i < cellBuffer.length; i++) {
            cellBuffer[i] = 0;
        }

        if (cellWidth < 2 || cellHeight < 2) {
            return;
        }

        for (int i = 0; i < cellHeight; i++) {
            for (int j = 0; j < cellWidth; j++) {
                weightTotal += area[i + cellY][j + cellX];
            }
        }

        // An all-zero area produces nothing, and the edge-forcing step below is skipped as well.
        if (weightTotal == 0) return;

        // The band, 2 × maxCap / weightTotal capped at 7, indexes probabilityTable, and cap is the
        // per-square placement chance in percent. With maxCap 10000 and weightTotal 8000, the band
        // is 2 (50, 100) and cap is 125, clipped to 100, so every eligible square passes the roll.
        int weight = Math.min(2 * maxCap / weightTotal, 7);
        int ordinaryThreshold = probabilityTable[2 * weight];
        int strongThreshold = probabilityTable[2 * weight + 1];
        int cap = Math.min(100 * maxCap / weightTotal, 100);

        boolean nonePlaced = true;
        int used = 0;

        int[] template = null;

        // Only these seven sizes have template lists; a cell of any other size is always filled
        // square by square.
        if (cellWidth == 2 && cellHeight == 4) {
            template = template2x4;
        } else if (cellWidth == 4 && cellHeight == 2) {
            template = template4x2;
        } else if (cellWidth == 4 && cellHeight == 4) {
            template = template4x4;
        } else if (cellWidth == 4 && cellHeight == 6) {
            template = template4x6;
        } else if (cellWidth == 6 && cellHeight == 2) {
            template = template6x2;
        } else if (cellWidth == 6 && cellHeight == 6) {
            template = template6x6;
        } else if (cellWidth == 4 && cellHeight == 8) {
            template = template4x8;
        }

        // Templates are tried on rolls 0..40 (41 of 100), and never at difficulty 4.
        if (GameScreen.difficulty != 4 && Math.abs(GameData.random.nextInt()) % 100 <= 40 && template != null) {
            int found = -1;
            int entry = 1;

            //start at a random entry of the list
            for (int h = Math.abs(GameData.random.nextInt()) % template[0]; h > 0; h--) {
                // Follows the next links a random number of times; because the list is a ring, any
                // count lands on a valid entry.
                entry = template[entry + 2];
            }

            // Visits up to template[0] entries and keeps the first whose cost lies in [threshold,
            // nextThreshold]. That cost is summed over the entry's blocks with measureArea at this
            // cell's position.
            for (int n = 0; n < template[0]; n++) {
                if (GameScreen.difficulty >= template[entry + 1]) {
                    int sum = 0;

                    for (int h = 0; h < template[entry + 0]; h++) {
                        int code = template[entry + 3 + h];
                        sum += measureArea(area, GameData.typeOf(code), GameData.stateOf(code), cellX, cellY,
                                GameData.xOf(code), GameData.yOf(code));
                    }

                    if (sum >= threshold && sum <= nextThreshold) {
                        used = sum;
                        found = entry;
                        break;
                    }

                    entry = template[entry + 2];
                }
            }

            if (found != -1) {
                new StringBuffer().append("").append(cellWidth).append("x").append(cellHeight)
                        .append(" filled with template ").append(found).toString();

                nonePlaced = false;
                // One random offset t is shared by all blocks of this template, so blocks of a
                // group in mode 0 get the same variant.
                int t = Math.abs(GameData.random.nextInt()) % 3;

                pickA = Math.abs(GameData.random.nextInt()) % 3;
                pickB = Math.abs(GameData.random.nextInt()) % 3;
                pickC = Math.abs(GameData.random.nextInt()) % 3;

                for (int h = 0; h < template[found + 0]; h++) {
                    int code = template[found + 3 + h];
                    int gridSetID = GameData.typeOf(code);
                    int tx = GameData.xOf(code);
                    int ty = GameData.yOf(code);
                    // Moves the template-relative code to board coordinates: column cellX + tx and
                    // row 3 + cellY + ty.
                    int val = GameData.withY(GameData.withX(code, 0 + cellX + tx), 3 + cellY + ty);

                    // Type 3 covers 2x2 squares in measureArea; any such block keeps this cell
                    // from being forced into an edge wall later.
                    if (gridSetID == 3) {
                        largeBlocks++;
                    }

                    int variant = GameData.variantOf(val);

                    // The code's own variant names a group 0, 1 or 2, which selectVariant maps to
                    // the final variant; in fixed or random mode every block takes fallbackValue
                    // instead.
                    if (!fixedMode && !randomMode) {
                        switch (variant) {
                            case 0:
                                variant = choosePatternA(t);
                                break;
                            case 1:
                                variant = choosePatternB(t);
                                break;
                            case 2:
                                variant = choosePatternC(t);
                                break;
                            default:
                                break;
                        }
                    } else {
                        variant = fallbackValue;
                    }

                    val = GameData.withVariant(val, variant);

                    // Stored at the block's top-left square within the cell, in row-major order
                    // using the cell's width.
                    cellBuffer[cellWidth * ty + tx] = val;
                }
            }
        }

        // Square-by-square fill: each square becomes a state-2 placeholder (cost 0), a single
        // block of state 3, 4 or 5, or stays empty.
        if (nonePlaced) {
            for (int i = 0; i < cellHeight; i++) {
                for (int j = 0; j < cellWidth; j++) {
                    int val = area[cellY + i][cellX + j];

                    // A zero-cost square gets a state-2 block. State-2 entries are never written
                    // out, but they keep the 2x2 merge from covering that square.
                    if (val == 0) {
                        cellBuffer[cellWidth * i + j] = GameData.packBlock(1, 2, 5, 0, 0, 0 + cellX + j, 3 + cellY + i);
                    } else if (used < maxCap && used + val < nextThreshold
                            && Math.abs(GameData.random.nextInt()) % 100 <= cap) {
                        // Reached only while the spent cost is below maxCap, adding this square
                        // stays below nextThreshold, and a 0..99 roll was at most cap. This second
                        // roll picks the state.
                        int roll = Math.abs(GameData.random.nextInt()) % 100;
                        int blockState;
                        int variant;
                        int cost;

                        // Difficulty 1 always places state 3, and difficulty 2 never places state
                        // 5.
                        if (roll > ordinaryThreshold && GameScreen.difficulty != 1) {
                            if (roll > strongThreshold && GameScreen.difficulty != 2) {
                                blockState = 5;
                                variant = 4;
                                cost = 4;
                            } else {
                                blockState = 4;
                                variant = 3;
                                cost = 2;
                            }
                        } else {
                            blockState = 3;
                            variant = !fixedMode && !randomMode ? Math.abs(GameData.random.nextInt()) % 3 : fallbackValue;
                            cost = 1;
                        }

                        cellBuffer[cellWidth * i + j] = GameData.packBlock(1, blockState, variant, 0, 0, 0 + cellX + j, 3 + cellY + i);
                        // The charge matches measureArea: state 3 counts the square's cost once,
                        // state 4 twice and state 5 four times.
                        used += cost * val;
                    }
                }
            }

            // Merge chances fall as the budget grows. With minFitness 30000, maxFitness 90000 and
            // a budget of 60000, value is -25 + 50 = 25 and value2 is -12 + 50 = 38, because Java
            // truncates -12.5 toward zero. At a budget equal to minFitness, both are 50.
            int value = -50 * (budget - minFitness) / (maxFitness - minFitness) + 50;
            int value2 = -50 * (budget - minFitness) / (2 * (maxFitness - minFitness)) + 50;

            for (int i = 0; i < cellHeight; i += 2) {
                for (int j = 0; j < cellWidth; j += 2) {
                    quadBuffer[0] = cellBuffer[cellWidth * i + j];
                    quadBuffer[1] = cellBuffer[cellWidth * i + j + 1];
                    quadBuffer[2] = cellBuffer[cellWidth * (i + 1) + j];
                    quadBuffer[3] = cellBuffer[cellWidth * (i + 1) + j + 1];

                    if (quadBuffer[0] + quadBuffer[1] + quadBuffer[2] + quadBuffer[3] == 0) continue;

                    // State 2 here marks a zero-cost placeholder from the fill above.
                    boolean fixedInTop = GameData.stateOf(quadBuffer[0]) == 2 || GameData.stateOf(quadBuffer[1]) == 2;
                    boolean fixedInBottom = GameData.stateOf(quadBuffer[2]) == 2 || GameData.stateOf(quadBuffer[3]) == 2;
                    boolean fixedInQuad = fixedInTop || fixedInBottom;

                    //skip when both rows hold empty cells, or the row beside the empty one is unused
                    if ((fixedInTop && fixedInBottom) || (fixedInTop && quadBuffer[2] + quadBuffer[3] == 0)
                            || (fixedInBottom && quadBuffer[0] + quadBuffer[1] == 0)) continue;

                    int valueIndex = Math.abs(GameData.random.nextInt()) % 100;

                    // With value 25 and value2 38, a roll of 0..25 merges rows. A roll of 26..63
                    // merges the whole 2x2 square, or merges rows if a zero-cost square is
                    // present. A roll of 64..99 leaves the single blocks as they are.
                    if (valueIndex > value && (!fixedInQuad || valueIndex > value + value2)) {
                        if (!fixedInQuad && valueIndex <= value + value2) {
                            //merge the 2x2 square into one block
                            boolean changeOrtho = Math.abs(GameData.random.nextInt()) % 2 == 1;
                            int t2 = Math.abs(GameData.random.nextInt()) % 3;

                            // w is the cost of the filled squares divided by the smallest positive
                            // cost in the square, capped by difficulty. It picks the merged
                            // block's state: 1 gives state 3 with a variant, 2 gives state 4, 3
                            // gives state 4 or 5 at random, and 4 gives state 5. For example,
                            // costs 1800, 1850, 1900 and 1850 sum to 7400, and 7400 / 1800 = 4.
                            int sum = sumMasked(area, cellX, cellY, j, i, 2, 2, quadBuffer, 0);
                            int divisor = minPositive(area, cellX, cellY, j, i, 2, 2);
                            int w = sum / divisor;

                            switch (GameScreen.difficulty) {
                                case 1:
                                    w = Math.min(w, 1);
                                    break;
                                case 2:
                                    w = Math.min(w, 2);
                                    break;
                                case 3:
                                case 4:
                                    w = Math.min(w, 4);
                                    break;
                                default:
                                    break;
                            }

                            switch (w) {
                                case 1:
                                    setSquare(cellX, cellY, cellWidth, j, i, 2, 2, 3, 3, !fixedMode && !randomMode ? t2 : fallbackValue);
                                    break;
                                case 2:
                                    setSquare(cellX, cellY, cellWidth, j, i, 2, 2, 3, 4, 3);
                                    break;
                                case 3:
                                    setSquare(cellX, cellY, cellWidth, j, i, 2, 2, 3, changeOrtho ? 4 : 5, changeOrtho ? 3 : 4);
                                    break;
                                case 4:
                                    setSquare(cellX, cellY, cellWidth, j, i, 2, 2, 3, 5, 4);
                                    break;
                                default:
                                    break;
                            }

                            // Replaces the charge for the covered squares with w times the
                            // smallest cost: 4 × 1800 - 7400 = -200 in the example above.
                            used += w * divisor - sum;
                            // Counts as a large block, so this cell is not forced into an edge
                            // wall.
                            largeBlocks++;
                        }
                    } else {
                        //merge one or both rows into 2x1 blocks
                        int depth = 1;
                        // depth is how many rows become 2x1 blocks, and depthVariation is the row
                        // to start at: 0 for the top and 1 for the bottom. A zero-cost square in
                        // the top row makes it start at the bottom.
                        int depthVariation = fixedInTop ? 1 : 0;

                        int roll = Math.abs(GameData.random.nextInt()) % 100;

                        // Both rows merge on rolls up to value when no zero-cost square is
                        // present. Otherwise an odd roll picks the top row if the bottom holds a
                        // zero-cost square and the bottom row if not, and an even roll keeps the
                        // start row.
                        if (roll <= value && !fixedInQuad) {
                            depth = 2;
                        } else if ((roll & 1) == 1) {
                            depthVariation = fixedInBottom ? 0 : 1;
                        }

                        for (int p = 0; p < depth; p++) {
                            boolean changeOrtho = Math.abs(GameData.random.nextInt()) % 2 == 1;
                            int t2 = Math.abs(GameData.random.nextInt()) % 3;

                            // A start of 2 × row selects that row's two entries of quadBuffer as
                            // the mask.
                            int sum = sumMasked(area, cellX, cellY, j, i + p + depthVariation, 2, 1, quadBuffer, 2 * (p + depthVariation));
                            int divisor = minPositive(area, cellX, cellY, j, i + p + depthVariation, 2, 1);
                            int multiplier = sum / divisor;

                            switch (GameScreen.difficulty) {
                                case 1:
                                    multiplier = Math.min(multiplier, 1);
                                    break;
                                case 2:
                                    multiplier = Math.min(multiplier, 2);
                                    break;
                                case 3:
                                case 4:
                                    multiplier = Math.min(multiplier, 4);
                                    break;
                                default:
                                    break;
                            }

                            switch (multiplier) {
                                case 1:
                                    setSquare(cellX, cellY, cellWidth, j, i + p + depthVariation, 2, 1, 2, 3, !fixedMode && !randomMode ? t2 : fallbackValue);
                                    break;
                                case 2:
                                    setSquare(cellX, cellY, cellWidth, j, i + p + depthVariation, 2, 1, 2, 4, 3);
                                    break;
                                case 3:
                                    setSquare(cellX, cellY, cellWidth, j, i + p + depthVariation, 2, 1, 2, changeOrtho ? 4 : 5, changeOrtho ? 3 : 4);
                                    break;
                                case 4:
                                    setSquare(cellX, cellY, cellWidth, j, i + p + depthVariation, 2, 1, 2, 5, 4);
                                    break;
                                default:
                                    break;
                            }

                            // Same adjustment as for the 2x2 merge, using multiplier times the
                            // smaller cost of the pair.
                            used += multiplier * divisor - sum;
                        }
                    }
                }
            }
        }

        //additional first and last wall
        boolean setEndWall = bothEdges && !secondEdgePlaced && firstEdgePlaced;

        // Forces an edge wall into the second-to-last cell if none was placed yet and this cell
        // has no large block; forceEndEdge does the same for the end wall on the last cell.
        int forceFirstEdge = largeBlocks == 0 && !firstEdgePlaced && index == cellCount - 2 ? 1 : 0;

        // forceFirstEdge applies to the second-to-last cell when no edge wall exists yet, and
        // forceEndEdge to the last cell when the second wall is still due. Both require a cell
        // without large blocks.
        int forceEndEdge = largeBlocks == 0 && setEndWall && index == cellCount - 1 ? 1 : 0;

        // Walks every square of the cell. The force flags act at the first square and are cleared
        // there, so the remaining squares go through the ordinary branch.
        for (int i = 0; i < cellHeight; i++) {
            for (int j = 0; j < cellWidth; j++) {
                if (forceFirstEdge == 0 && forceEndEdge == 0) {
                    int cellData = cellBuffer[cellWidth * i + j];
                    int isWall = GameData.stateOf(cellData);

                    if (cellData != 0 && isWall != 2) {
                        int type = GameData.typeOf(cellData);
                        //mirrored column of the block
                        int x2 = gridColumns + 0 - GameData.xOf(cellData) - (type == 1 ? 1 : 2);
                        // The mirrored copy keeps its variant, except that a state-3 block shifts
                        // it by fallbackValue modulo 3 when hasFallback is set. hasFallback always
                        // comes with value 1, so variant 2 becomes 0.
                        int mirrorVariant = isWall != 3 ? GameData.variantOf(cellData)
                                : (GameData.variantOf(cellData) + (hasFallback ? fallbackValue : 0)) % 3;
                        int mirrored = GameData.withVariant(GameData.withX(cellData, x2), mirrorVariant);

                        // While an edge wall is still due, the first 2x2 block (type 3) met here
                        // becomes one. Any other block, or any block once the walls are done, is
                        // written as a mirrored and original pair.
                        if (firstEdgePlaced && (!setEndWall || secondEdgePlaced) || type != 3) {
                            GameData.blockData[start + emittedPairs++] = mirrored;
                            GameData.blockData[start + emittedPairs++] = cellData;
                        } else {
                            // The first edge uses state 1 and variant 6, the second uses state 6
                            // and variant 7, and both take type 0.
                            int edgeState = !firstEdgePlaced ? 1 : 6;
                            int variant = !firstEdgePlaced ? 6 : 7;
                            int edge = GameData.withVariant(GameData.withType(GameData.withState(cellData, edgeState), 0), variant);

                            // A coin flip decides whether the original or the mirrored side
                            // becomes the edge wall; the other side keeps the plain block.
                            if (Math.abs(GameData.random.nextInt()) % 2 == 0) {
                                GameData.blockData[start + emittedPairs++] = mirrored;
                                GameData.blockData[start + emittedPairs++] = edge;
                            } else {
                                GameData.blockData[start + emittedPairs++] = GameData.withX(edge, x2);
                                GameData.blockData[start + emittedPairs++] = cellData;
                            }

                            // The first conversion sets firstEdgePlaced. A later one only happens
                            // when setEndWall held at the start of the call, and it sets the
                            // second flag.
                            if (!firstEdgePlaced) firstEdgePlaced = true;
                            else secondEdgePlaced = true;
                        }
                    }
                } else {
                    //emit the top-left square as is, then add the edge wall
                    for (int p = 0; p < 2; p++) {
                        // Writes the non-empty, non-state-2 entries of the cell's top-left 2x2
                        // without a mirror and clears them, so the ordinary branch does not write
                        // them again.
                        for (int q = 0; q < 2; q++) {
                            int val = cellBuffer[cellWidth * p + q];

                            if (val != 0 && GameData.stateOf(val) != 2) GameData.blockData[start + emittedPairs++] = val;

                            cellBuffer[cellWidth * p + q] = 0;
                        }
                    }

                    // The forced wall is a type-3 block at the mirrored column of the cell's left
                    // edge, gridColumns - cellX - 2, in row 3 + cellY. It carries the state and
                    // variant of the first or end edge.
                    int v = GameData.packBlock(3, forceFirstEdge != 0 ? 1 : 6, forceFirstEdge != 0 ? 6 : 7, 0, 0,
                            gridColumns + 0 - cellX - 2, 3 + cellY);
                    GameData.blockData[start + emittedPairs++] = v;

                    // Only the flag of the edge that was forced is set; the other keeps its value.
                    firstEdgePlaced = forceFirstEdge != 0 ? true : firstEdgePlaced;
                    secondEdgePlaced = forceEndEdge != 0 ? true : secondEdgePlaced;

                    forceFirstEdge = forceEndEdge = 0;
                }
            }
        }

        // The early returns leave the 0 set at the top instead.
        pendingCost = used;
    }

    /**
     * Clears a w × h area of cellBuffer at (j, i) and puts one block with the given type, state
     * and variant at its top-left, in board coordinates.
     */
    private static void setSquare(int cellX, int cellY, int cellWidth, int j, int i, int w, int h, int type, int state, int variant) {
        //clear area
        for (int p = i; p < i + h; p++) {
            for (int q = j; q < j + w; q++) {
                cellBuffer[cellWidth * p + q] = 0;
            }
        }

        cellBuffer[cellWidth * i + j] = GameData.packBlock(type, state, variant, 0, 0, 0 + cellX + j, 3 + cellY + i);
    }

    /**
     * Total cost over the 8 rows and gridColumns columns of a grid.
     */
    private static int sumGrid(int[][] area) {
        int weight = 0;

        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < gridColumns; c++) {
                weight += area[r][c];
            }
        }

        return weight;
    }

    /**
     * Cost of one block. Its type sets the footprint: 1 is one square, 2 a 2x1 pair, 3 a 2x2
     * square, and others one square. Its state sets a factor: 3 gives 1, 4 gives 2, 5 gives 4, and
     * others 1. The factor is applied to the smallest positive cost under the footprint, so a
     * type-3, state-4 block over 1900, 1910, 0 and 1850 costs 2 × 1850 = 3700.
     */
    private static int measureArea(int[][] area, int type, int state, int xOff, int yOff, int x, int y) {
        int pattWidth = 1;
        int pattHeight = 1;
        int mult = 1;

        switch (type) {
            case 1:
                pattWidth = 1;
                pattHeight = 1;
                break;
            case 2:
                pattWidth = 2;
                pattHeight = 1;
                break;
            case 3:
                pattWidth = 2;
                pattHeight = 2;
                break;
            default:
                break;
        }

        switch (state) {
            case 3:
                mult = 1;
                break;
            case 4:
                mult = 2;
                break;
            case 5:
                mult = 4;
                break;
            default:
                break;
        }

        return mult * minPositive(area, xOff, yOff, x, y, pattWidth, pattHeight);
    }

    /**
     * Sums the costs of the squares in the area whose entry in bits, read in row-major order from
     * start, is non-zero.
     */
    private static int sumMasked(int[][] area, int xOff, int yOff, int x, int y, int width, int height, int[] bits, int start) {
        int weight = 0;
        int pos = 0;

        for (int r = y; r < y + height; r++) {
            for (int c = x; c < x + width; c++) {
                if (bits[pos + start] != 0) weight += area[r + yOff][c + xOff];

                pos++;
            }
        }

        return weight;
    }

    /**
     * Smallest positive cost in the area, or 1 if none is positive; 1 also serves as the not-found
     * marker. For example, {0, 1800, 1750} gives 1750, and all zeros give 1.
     */
    private static int minPositive(int[][] area, int xOff, int yOff, int x, int y, int width, int height) {
        int weight = 1;
        int val;

        for (int r = y; r < y + height; r++) {
            for (int c = x; c < x + width; c++) {
                if ((val = area[r + yOff][c + xOff]) > 0 && (weight == 1 || val < weight)) weight = val;
            }
        }

        return weight;
    }

    /**
     * Each group flips its own toggle before asking selectVariant, so the alternation is tracked
     * separately per group.
     */
    private static int choosePatternA(int t) {
        toggleA = !toggleA;
        return selectVariant(pickA, 0, toggleA, t);
    }

    private static int choosePatternB(int t) {
        toggleB = !toggleB;
        return selectVariant(pickB, 1, toggleB, t);
    }

    private static int choosePatternC(int t) {
        toggleC = !toggleC;
        return selectVariant(pickC, 2, toggleC, t);
    }

    /**
     * Maps group val through the mode pick: mode 0 adds t, mode 1 adds t on every other call, and
     * mode 2 draws at random; the result is taken modulo 3. Group 1 with t = 2 gives 0 in mode 0,
     * and alternates between 0 and 1 in mode 1.
     */
    private static int selectVariant(int pick, int val, boolean toggle, int t) {
        switch (pick) {
            case 0:
                val += t;
                break;
            case 1:
                val += toggle ? t : 0;
                break;
            case 2:
                val = Math.abs(GameData.random.nextInt());
                break;
            default:
                break;
        }

        return val % 3;
    }

    /**
     * Column, row, width and height each sit in one byte of a packed cell, from high to low.
     */
    private static int getCellColumn(int cell) {
        return (cell >>> 24) & 0x000000FF;
    }

    private static int getCellRow(int cell) {
        return (cell >>> 16) & 0x000000FF;
    }

    private static int getCellWidth(int cell) {
        return (cell >>> 8) & 0x000000FF;
    }

    private static int getCellHeight(int cell) {
        return (cell >>> 0) & 0x000000FF;
    }

    /**
     * Each value keeps only its low 8 bits, so packCell(2, 4, 6, 2) gives 0x02040602.
     */
    private static int packCell(int xPos, int yPos, int width, int height) {
        return (xPos & 0x000000FF) << 24 | (yPos & 0x000000FF) << 16 | (width & 0x000000FF) << 8 | (height & 0x000000FF) << 0;
    }

    //background generation of the cost grids for the alternative pattern sets, one step per call
    public static void updateState(int slot) {
        // During states 1 to 4, the measured layout's blocks are written to slot 11 from blockData
        // index 660 and that layer is selected, so this step's tile and path checks run against
        // it. The end of updateState selects slot again.
        if (selectedLayout != null && state != 0 && state != 5) {
            writeTemplate(selectedLayout, 11, 660);
        }

        try {
            switch (state) {
                case 0:
                    // Waits for generate to allocate the buffers.
                    if (!needsInit) state = 1;
                    break;

                case 1: {
                    rankTemplates();

                    int idA = findTemplateIndex(xTemplateId);
                    int idB = findTemplateIndex(yTemplateId);

                    // idA and idB are rank positions; if both pools already hold one of the two
                    // closest layouts, there is nothing to rebuild.
                    if (idA > -1 && idA < 2 && idB > -1 && idB < 2) {
                        state = 0;
                        break;
                    }

                    // The pool whose layout ranks worse, or is missing (-1), is rebuilt. It gets
                    // the closest layout unless the other pool holds position 0, in which case it
                    // gets the second closest. For example, idA 0 and idB 5 give min 0, so
                    // rankedTemplates[3] is chosen; max 5 equals idB, so pool Y (patternSetC) is
                    // rebuilt.
                    int min = Math.min(idA, idB);
                    int max = Math.max(idA, idB);

                    if (min == -1) {
                        min = max;
                        max = -1;
                    }

                    if (min != 0) selectedTemplate = rankedTemplates[1];
                    else selectedTemplate = rankedTemplates[3];

                    selectedLayout = templates[selectedTemplate];

                    if (max == idA) {
                        usingXPool = true;
                    } else {
                        usingXPool = false;
                    }

                    // Clears the results, rebuilds the face list for the new layout and resets the
                    // weights before the first pass.
                    clearResultGrid();
                    buildBlockList();
                    resetBlockWeights();

                    // The first pass tests faces from scanEnd onward against the border run that
                    // buildBlockList set up as sources; faces found visible are gathered from
                    // insertIndex.
                    insertIndex = scanEnd;
                    cursor = insertIndex;
                    passCount = 0;
                    state = 2;
                    break;
                }

                case 2:
                    // Handles one face per call; after two passes, the grid scan starts at the
                    // top-left square.
                    if (processBlockPass()) {
                        row = 0;
                        column = 0;
                        state = 3;
                    }
                    break;

                case 3:
                    // Handles one grid square per call until all 8 rows are done.
                    if (computeCellCost()) {
                        state = 4;
                    }
                    break;

                case 4:
                    // Publishes the grid and the layout id together; from then on generateLayout
                    // can pick this pool at difficulty 4.
                    normalizeCosts();

                    if (usingXPool) {
                        xTemplateId = selectedTemplate;
                        copyResultTo(patternSetB);
                    } else {
                        yTemplateId = selectedTemplate;
                        copyResultTo(patternSetC);
                    }

                    state = 5;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            new StringBuffer().append("GENERATOR ERROR: Exception ").append(e.toString()).append(" has been thrown").toString();
            // Any exception abandons the build, returns to state 0 and marks the pool being built
            // as not ready, so generateLayout stops picking it.
            state = 0;

            if (usingXPool) {
                xTemplateId = -1;
            } else {
                yTemplateId = -1;
            }
        }

        // Restores the caller's layer after writeTemplate switched to slot 11.
        GameData.currentLayer = slot;
        GameData.selectLayer(slot);
    }

    /**
     * Returns the rank position of a layout id in rankedTemplates, or -1 if the id is absent, as
     * the not-ready id -1 always is.
     */
    private static int findTemplateIndex(int val) {
        int id = -1;

        for (int i = 0; i < rankedTemplates.length; i += 2) {
            if (val == rankedTemplates[i + 1]) {
                id = i / 2;
            }
        }

        return id;
    }

    //pairs of (distance of the template's difficulty from the estimate, template id), sorted by distance
    private static void rankTemplates() {
        // The key is |midpoint of the layout's difficulty range - performanceEstimate|. Layout 1
        // spans 30000..80000 with midpoint 55000, so with an estimate of 30000 its key is 25000.
        // Layout 0 is left out.
        for (int i = 0, id = 1; i < rankedTemplates.length; i += 2, id++) {
            rankedTemplates[i + 0] = Math.abs((templates[id][2] + templates[id][1]) / 2 - performanceEstimate);
            rankedTemplates[i + 1] = id;
        }

        sortPairs(rankedTemplates);
    }

    /**
     * Bubble sort on (key, value) pairs by ascending key; the strict comparison keeps pairs with
     * equal keys in their order.
     */
    private static void sortPairs(int[] array) {
        for (int i = array.length - 2; i >= 0; i -= 2) {
            for (int j = 2; j <= i; j += 2) {
                if (array[j - 2 + 0] > array[j + 0]) {
                    int backup = array[j - 2 + 0];
                    int backup2 = array[j - 2 + 1];

                    array[j - 2 + 0] = array[j + 0];
                    array[j - 2 + 1] = array[j + 1];
                    array[j + 0] = backup;
                    array[j + 1] = backup2;
                }
            }
        }
    }

    /**
     * Writes each (type, column, row) triple of a layout as a state-2 block at
     * blockData[start...], records the layer in slot with the board's size, and makes slot
     * current.
     */
    private static void writeTemplate(int[] template, int slot, int start) {
        int counter = 0;

        for (int p = 4; p < 3 * template[0] + 4; p += 3) {
            GameData.blockData[counter + start] = GameData.packBlock(template[p + 0], 2, 5, 0, 0, template[p + 1], template[p + 2]);
            counter++;
        }

        setBlockData(slot, start, template[0], 0, 0, 0, GameData.boardWidth, GameData.boardHeight, 0, 0);
        GameData.currentLayer = slot;
        GameData.selectLayer(slot);
    }

    /**
     * Handles one face per call. The face at cursor counts as visible if measureVisibility
     * succeeds from any face of the previous pass (scanStart..scanEnd); its weight then becomes
     * total / (90 × connected), and it is swapped to insertIndex. When cursor reaches blockTotal,
     * the newly found faces become the sources, and the next pass resumes at insertIndex so found
     * faces are not tested again. The method reports done after two passes.
     */
    private static boolean processBlockPass() {
        boolean done = false;
        // Local copy for reading only; the field itself is advanced at the end.
        int cursor = WallGenerator.cursor;

        if (passCount == 2) {
            done = true;
        } else if (cursor == blockTotal) {
            scanStart = scanEnd;
            scanEnd = WallGenerator.cursor = insertIndex;
            passCount++;
        } else {
            int total = 0;
            int connected = 0;
            int startX = edgeX(blockCodes[cursor], true);
            int startY = edgeY(blockCodes[cursor], true);
            int endX = edgeX(blockCodes[cursor], false);
            int endY = edgeY(blockCodes[cursor], false);

            if (blockFlags(blockCodes[cursor]) == 0) {
                for (int k = scanStart; k < scanEnd; k++) {
                    if (blockFlags(blockCodes[k]) == 0 && acceptsBlock()) {
                        int x1 = edgeX(blockCodes[k], true);
                        int y1 = edgeY(blockCodes[k], true);
                        int x2 = edgeX(blockCodes[k], false);
                        int y2 = edgeY(blockCodes[k], false);
                        // chooseEdge takes the source's first coordinate if it is below the
                        // target's start point and the second otherwise; that point is the
                        // viewpoint on the target face.
                        int nearX = chooseEdge(x1, x2, startX);
                        int nearY = chooseEdge(y1, y2, startY);

                        if (measureVisibility(blockWeights[blockIndex(blockCodes[k])], nearX, nearY, startX, startY, endX, endY)) {
                            total += costDelta;
                            connected++;
                        }
                    }
                }

                if (total > 0) {
                    // Average angle span per source, scaled so that a 90-degree span at weight
                    // 1024 gives 1024 again: one source seeing a span of 46080 gives 46080 / 90 =
                    // 512.
                    blockWeights[blockIndex(blockCodes[cursor])] = total / (90 * connected);

                    if (insertIndex != cursor) {
                        int temp = blockCodes[insertIndex];
                        blockCodes[insertIndex] = blockCodes[cursor];
                        blockCodes[cursor] = temp;
                    }

                    insertIndex++;
                }
            }

            WallGenerator.cursor++;
        }

        return done;
    }

    /**
     * Handles one grid square per call. An occupied tile at board row row + 3 scores 0. Otherwise
     * every face not anchored at this square views a pair of the square's corners chosen by
     * relative position. Each visible pair adds its weighted angle span to total and its mean
     * angle to angleTotal.
     */
    private static boolean computeCellCost() {
        boolean done = false;
        int row = WallGenerator.row;
        int column = WallGenerator.column;

        if (row == 8) {
            done = true;
        } else if (column == gridColumns) {
            WallGenerator.row++;
            WallGenerator.column = 0;
        } else {
            int total = 0;
            int angleTotal = 0;
            int connected = 0;
            int x = column + 0;
            int y = row + 3;

            if (GameData.tileAt(GameData.tileIndex(x, y)) != 0) {
                resultGrid[row][column] = 0;
            } else {
                //corners of the grid square
                boundsBuffer[0] = cellWidth * x;
                boundsBuffer[1] = cellHeight * y;
                boundsBuffer[2] = cellWidth * x;
                boundsBuffer[3] = cellHeight * y + cellHeight;
                boundsBuffer[4] = cellWidth * x + cellWidth;
                boundsBuffer[5] = cellHeight * y + cellHeight;
                boundsBuffer[6] = cellWidth * x + cellWidth;
                boundsBuffer[7] = cellHeight * y;

                for (int k = 0; k < blockTotal; k++) {
                    if (blockFlags(blockCodes[k]) == 0) {
                        int bx = blockX(blockCodes[k]);
                        int by = blockY(blockCodes[k]);
                        // Direction 4 shifts the column compared against by -1, and direction 7
                        // shifts the row by -1.
                        int dx = blockDirection(blockCodes[k]) == 4 ? -1 : 0;
                        int dy = blockDirection(blockCodes[k]) == 7 ? -1 : 0;

                        if (x != bx || y != by) {
                            // The value is 2 when the square lies at a smaller x (or y) than the
                            // face, 1 on the same line, and 0 beyond it. The table then yields two
                            // corners: a square smaller in both gives {2, 6}, the corners (x, y +
                            // h) and (x + w, y).
                            int col = x < bx + dx ? 2 : x == bx + dx ? 1 : 0;
                            int rowPos = y < by + dy ? 2 : y == by + dy ? 1 : 0;
                            int px = boundsBuffer[adjacencyTable[rowPos][col][0]];
                            int py = boundsBuffer[adjacencyTable[rowPos][col][0] + 1];
                            int qx = boundsBuffer[adjacencyTable[rowPos][col][1]];
                            int qy = boundsBuffer[adjacencyTable[rowPos][col][1] + 1];
                            int x1 = edgeX(blockCodes[k], true);
                            int y1 = edgeY(blockCodes[k], true);
                            int x2 = edgeX(blockCodes[k], false);
                            int y2 = edgeY(blockCodes[k], false);
                            int nearX = chooseEdge(x1, x2, px);
                            int nearY = chooseEdge(y1, y2, py);

                            if (measureVisibility(blockWeights[blockIndex(blockCodes[k])], nearX, nearY, px, py, qx, qy)) {
                                total += costDelta;
                                angleTotal += costAverage;
                                connected++;
                            }
                        }
                    }
                }
            }

            //cost in the low 16 bits, average angle in the high 16 bits
            if (connected != 0) {
                // Averages are truncated to 16 bits each: a total of 3000 over 2 faces stores 1500
                // in the low half.
                resultGrid[row][column] = total / connected & 0xffff;
                resultGrid[row][column] |= angleTotal / connected << 16 & ~0xffff;
            } else {
                resultGrid[row][column] = 0;
            }

            WallGenerator.column++;
        }

        return done;
    }

    //angle spanned by the segment (x1,y1)-(x2,y2) seen from (fromX,fromY), pulling blocked ends inwards
    private static boolean measureVisibility(int weight, int fromX, int fromY, int x1, int y1, int x2, int y2) {
        // Tests sight lines from the viewpoint to both ends with GameData.isPathBlocked, shifted
        // by the current layer's vertical offset. A blocked end is pulled toward the other end,
        // measured from the original ends: first by a quarter of the segment. The pulled ends are
        // tested once more, and if one is still blocked the method returns false. When both ends
        // are clear, costDelta = weight × |angle difference| / 1024, and costAverage is the mean
        // angle.
        boolean visible = false;
        int step = 256;
        int ax = x1;
        int ay = y1;
        int bx = x2;
        int by = y2;

        costDelta = 0;

        while (step <= 512) {
            int offset = GameData.layerInfo[GameData.currentLayer][4];
            boolean blockedA = GameData.isPathBlocked(null, fromX, fromY + offset, ax, ay + offset, false);
            boolean blockedB = GameData.isPathBlocked(null, fromX, fromY + offset, bx, by + offset, false);

            if (blockedA || blockedB) {
                if (blockedA) {
                    // Weighted mix with a 10-bit fraction: step 256 puts the new end a quarter of
                    // the way from x1 to x2.
                    ax = (1024 - step) * x1 + step * x2 >> 10;
                    ay = (1024 - step) * y1 + step * y2 >> 10;
                }

                if (blockedB) {
                    bx = (1024 - step) * x2 + step * x1 >> 10;
                    by = (1024 - step) * y2 + step * y1 >> 10;
                }

                step += 256;
                continue;
            }

            int angleA = angleTo(fromX, fromY, ax, ay);
            int angleB = angleTo(fromX, fromY, bx, by);

            // Weight 1024 with angles 10000 and 30000 gives a span of 20000 and a mean of 20000.
            costDelta = weight * Math.abs(angleB - angleA) >> 10;
            costAverage = (angleA + angleB) / 2;
            visible = true;
            break;
        }

        return visible;
    }

    /**
     * Returns first when it is below limit and second otherwise, without comparing first and
     * second.
     */
    private static int chooseEdge(int first, int second, int limit) {
        if (first < limit) {
            return first;
        }

        return second;
    }

    /**
     * Pixel x of a face's first or second endpoint, from its direction and column, plus the
     * direction and side nudges. With cell width W and column 3, direction 0 gives 3W and 4W - 1,
     * and direction 3 gives 4W + 1 for both ends.
     */
    private static int edgeX(int code, boolean first) {
        int x = 0;
        int dir = blockDirection(code);
        int col = blockX(code);

        switch (dir) {
            case 0:
            case 2:
                x = col * cellWidth + (first ? 0 : cellWidth - 1);
                break;
            case 1:
            case 5:
            case 7:
                x = col * cellWidth;
                break;
            case 3:
                x = (col + 1) * cellWidth;
                break;
            case 4:
                x = col * cellWidth + (first ? -cellWidth + 1 : 0);
                break;
            case 6:
                x = col * cellWidth + (first ? 0 : cellWidth - 1);
                break;
            default:
                break;
        }

        return x + dirOffsetX[dir] + edgeOffsetX[blockSide(code)];
    }

    /**
     * Pixel y likewise: with cell height H and row 2, direction 0 gives 2H - 1 for both ends, and
     * direction 1 gives 2H and 3H - 1.
     */
    private static int edgeY(int code, boolean first) {
        int y = 0;
        int dir = blockDirection(code);
        int rowPos = blockY(code);

        switch (dir) {
            case 0:
            case 4:
            case 6:
                y = rowPos * cellHeight;
                break;
            case 1:
            case 3:
                y = rowPos * cellHeight + (first ? 0 : cellHeight - 1);
                break;
            case 2:
                y = (rowPos + 1) * cellHeight;
                break;
            case 5:
                y = rowPos * cellHeight + (first ? 0 : cellHeight - 1);
                break;
            case 7:
                y = rowPos * cellHeight + (first ? -cellHeight + 1 : 0);
                break;
            default:
                break;
        }

        return y + dirOffsetY[dir] + edgeOffsetY[blockSide(code)];
    }

    private static boolean acceptsBlock() {
        return true;
    }

    //angle of the vector in 1/1024 degree, folded into 0..90 degrees
    private static int angleTo(int x1, int y1, int x2, int y2) {
        // When dx > dy, the table is read at dy * 256 / dx (0..255). The steep case reads it for
        // the swapped ratio and subtracts the result from 92160, which is 90 degrees in these
        // units. Equal deltas, including two identical points, give 46080.
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int angle;

        if (dx > dy) {
            angle = distanceTable[dy * 256 / dx];
        } else if (dy > dx) {
            angle = 92160 - distanceTable[dx * 256 / dy];
        } else {
            angle = 46080;
        }

        return angle;
    }

    /**
     * These readers follow packWall's layout; the flags take the top 5 bits.
     */
    private static int blockFlags(int code) {
        return code >> 27 & 0x1f;
    }

    private static int blockSide(int code) {
        return code >> 24 & 7;
    }

    private static int blockDirection(int code) {
        return code >> 20 & 0xf;
    }

    private static int blockX(int code) {
        return code >> 15 & 0x1f;
    }

    private static int blockY(int code) {
        return code >> 10 & 0x1f;
    }

    private static int blockIndex(int code) {
        return code >> 0 & 0x3ff;
    }

    //flags (5 bits), side (3), direction (4), column (5), row (5), index (10)
    private static int packWall(int flags, int side, int direction, int x, int y, int index) {
        // Each field is masked to its width, so column and row keep 0..31 and the index keeps
        // 0..1023. For example, packWall(0, 4, 6, 3, 8, 5) = 4 << 24 | 6 << 20 | 3 << 15 | 8 << 10
        // | 5.
        return (flags & 0x1f) << 27 | (side & 7) << 24 | (direction & 0xf) << 20 | (x & 0x1f) << 15 | (y & 0x1f) << 10
                | (index & 0x3ff) << 0;
    }

    /**
     * Turns each non-zero packed entry into one value: (164160 - 20160) times a scale, divided by
     * the entry's cost, so the value falls as the cost grows. The scale comes from the entry's
     * mean angle and its row. Zero entries stay 0.
     */
    private static void normalizeCosts() {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < gridColumns; c++) {
                if (resultGrid[r][c] != 0) {
                    int cost = resultGrid[r][c] & 0xffff;
                    int angle = resultGrid[r][c] >> 16 & 0xffff;
                    int base = 164160;
                    int scale = (GameData.viewRange / GameData.viewScale * GameData.cosine(256 * angle / 368640) >> 16) * 1024
                            / (1024 - 512 * (GameData.viewRange / GameData.viewScale * GameData.sin(256 * angle / 368640) >> 16)
                            / (gridHeight - (3 + r + 1)));
                    resultGrid[r][c] = (base - 20160) * scale / cost;
                }
            }
        }
    }

    /**
     * Lists the border faces in one loop around the board, then four faces per layout block. The
     * first gridWidth faces run along y = gridHeight. The next run along x = gridWidth with y
     * falling from gridHeight to 1, then along y = 0 with x falling from gridWidth to 1, then
     * along x = 0 with y rising from 0. The first face of each run gets side 1, 2, 3 and 0
     * respectively, and all others side 4.
     */
    private static void buildBlockList() {
        //walls around the board
        for (int i = 0; i < perimeterLength; i++) {
            int side;
            int direction;
            int x;
            int y;

            if (i < gridWidth) {
                side = i != 0 ? 4 : 1;
                direction = 6;
                x = i;
                y = gridHeight;
            } else if (i < gridWidth + gridHeight) {
                side = i != gridWidth ? 4 : 2;
                direction = 7;
                x = gridWidth;
                y = gridWidth + gridHeight - i;
            } else if (i < 2 * gridWidth + gridHeight) {
                side = i != gridWidth + gridHeight ? 4 : 3;
                direction = 4;
                x = 2 * gridWidth + gridHeight - i;
                y = 0;
            } else {
                side = i != 2 * gridWidth + gridHeight ? 4 : 0;
                direction = 5;
                x = 0;
                y = i - (2 * gridWidth + gridHeight);
            }

            blockCodes[i] = packWall(0, side, direction, x, y, i);
        }

        //four faces for each block of the selected layout
        int k = perimeterLength;
        int n = 0;
        // Face n belongs to layout block n / 4 and takes direction n % 4; its column and row come
        // from that block's triple at index 4 + 3 × (n / 4).
        while (k < 4 * selectedLayout[0] + perimeterLength) {
            blockCodes[k] = packWall(0, 4, n % 4, selectedLayout[3 * (n / 4) + 1 + 4], selectedLayout[3 * (n / 4) + 2 + 4], k);
            k++;
            n++;
        }

        blockTotal = 4 * selectedLayout[0] + perimeterLength;
        // The first pass's sources are the first gridWidth border faces, the run along y =
        // gridHeight.
        scanStart = 0;
        scanEnd = gridWidth;
    }

    private static void resetBlockWeights() {
        for (int i = 0; i < blockTotal; i++) {
            // Those source faces start at full weight 1024, and every other face keeps 1 until
            // processBlockPass sets its weight.
            blockWeights[i] = i < gridWidth ? 1024 : 1;
        }
    }

    private static void clearResultGrid() {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < gridColumns; c++) {
                resultGrid[r][c] = 0;
            }
        }
    }

    /**
     * Copies the finished 8-row grid into a pattern set, which needs 8 rows of at least
     * gridColumns entries.
     */
    private static void copyResultTo(int[][] target) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < gridColumns; c++) {
                target[r][c] = resultGrid[r][c];
            }
        }
    }

    /**
     * Drops the buffers and sets needsInit, so the next generate allocates them again; state 0 of
     * updateState waits for that.
     */
    public static void reset() {
        cellIndices = null;
        quadBuffer = null;
        patternSetC = null;
        boundsBuffer = null;
        rankedTemplates = null;
        needsInit = true;
    }
}
