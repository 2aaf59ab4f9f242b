/*
 * Holds two groups of public integer constants: scalar attrValue fields with small values from 0
 * to 124, and attrIdList arrays of much larger integers. The scalars are compile-time constants,
 * so javac copies their values into any class that reads them, and such a class must be recompiled
 * after a value here changes. Each array is built once when the class initializes and is reached
 * through its final reference. Within each non-empty array the values run in ascending order, with
 * any values below 17,000,000 placed ahead of those above 2,130,000,000. Nothing in this class
 * links a scalar to an array.
 */
package app.resources;

// Style IDs
public final class StyleIds
{
    /**
     * Equal values recur under many different names, so a value alone does not identify which
     * field produced it.
     */
    public static final int attrValue1 = 2;
    public static final int attrValue2 = 0;
    public static final int attrValue3 = 1;
    public static final int attrValue4 = 3;
    public static final int attrValue5 = 1;
    public static final int attrValue6 = 2;
    public static final int attrValue7 = 0;
    public static final int attrValue8 = 0;
    public static final int attrValue9 = 4;
    /**
     * attrValue10 holds 84, the only value in this class between 30 and 113.
     */
    public static final int attrValue10 = 84;
    public static final int attrValue11 = 3;
    public static final int attrValue12 = 1;
    public static final int attrValue13 = 4;
    public static final int attrValue14 = 5;
    /**
     * This starts a run that climbs by one: attrValue15, 18, 22, 27, 31, 34, 38, 42, 47, 51 and 55
     * hold 114 through 124.
     */
    public static final int attrValue15 = 114;
    public static final int attrValue16 = 4;
    public static final int attrValue17 = 2;
    public static final int attrValue18 = 115;
    public static final int attrValue19 = 5;
    public static final int attrValue20 = 3;
    public static final int attrValue21 = 0;
    public static final int attrValue22 = 116;
    public static final int attrValue23 = 6;
    public static final int attrValue24 = 4;
    public static final int attrValue25 = 1;
    public static final int attrValue26 = 0;
    public static final int attrValue27 = 117;
    public static final int attrValue28 = 7;
    public static final int attrValue29 = 2;
    public static final int attrValue30 = 1;
    public static final int attrValue31 = 118;
    public static final int attrValue32 = 8;
    public static final int attrValue33 = 2;
    public static final int attrValue34 = 119;
    public static final int attrValue35 = 9;
    public static final int attrValue36 = 0;
    public static final int attrValue37 = 3;
    public static final int attrValue38 = 120;
    public static final int attrValue39 = 10;
    public static final int attrValue40 = 1;
    public static final int attrValue41 = 4;
    public static final int attrValue42 = 121;
    public static final int attrValue43 = 11;
    public static final int attrValue44 = 0;
    public static final int attrValue45 = 2;
    public static final int attrValue46 = 5;
    public static final int attrValue47 = 122;
    public static final int attrValue48 = 12;
    public static final int attrValue49 = 1;
    public static final int attrValue50 = 6;
    public static final int attrValue51 = 123;
    public static final int attrValue52 = 13;
    public static final int attrValue53 = 2;
    public static final int attrValue54 = 7;
    public static final int attrValue55 = 124;
    /**
     * This continues a run that climbs by one: attrValue56, 58, 61, 63, 65, 69, 73, 77 and 80 hold
     * 14 through 22.
     */
    public static final int attrValue56 = 14;
    public static final int attrValue57 = 3;
    public static final int attrValue58 = 15;
    public static final int attrValue59 = 4;
    public static final int attrValue60 = 0;
    public static final int attrValue61 = 16;
    public static final int attrValue62 = 5;
    public static final int attrValue63 = 17;
    /**
     * This starts a run that climbs by one: attrValue64, 66, 70, 74, 78 and 81 hold 10 through 15.
     */
    public static final int attrValue64 = 10;
    public static final int attrValue65 = 18;
    public static final int attrValue66 = 11;
    public static final int attrValue67 = 1;
    public static final int attrValue68 = 0;
    public static final int attrValue69 = 19;
    public static final int attrValue70 = 12;
    public static final int attrValue71 = 2;
    public static final int attrValue72 = 1;
    public static final int attrValue73 = 20;
    public static final int attrValue74 = 13;
    public static final int attrValue75 = 3;
    public static final int attrValue76 = 2;
    public static final int attrValue77 = 21;
    public static final int attrValue78 = 14;
    public static final int attrValue79 = 3;
    public static final int attrValue80 = 22;
    public static final int attrValue81 = 15;
    public static final int attrValue82 = 0;
    public static final int attrValue83 = 1;
    public static final int attrValue84 = 1;
    public static final int attrValue85 = 0;
    public static final int attrValue86 = 2;
    public static final int attrValue87 = 5;
    public static final int attrValue88 = 2;
    public static final int attrValue89 = 3;
    public static final int attrValue90 = 7;
    public static final int attrValue91 = 3;
    public static final int attrValue92 = 8;
    public static final int attrValue93 = 4;
    public static final int attrValue94 = 0;
    public static final int attrValue95 = 0;
    public static final int attrValue96 = 5;
    public static final int attrValue97 = 1;
    public static final int attrValue98 = 1;
    public static final int attrValue99 = 0;
    public static final int attrValue100 = 0;
    public static final int attrValue101 = 6;
    public static final int attrValue102 = 2;
    public static final int attrValue103 = 2;
    public static final int attrValue104 = 1;
    public static final int attrValue105 = 2;
    public static final int attrValue106 = 7;
    public static final int attrValue107 = 3;
    public static final int attrValue108 = 3;
    public static final int attrValue109 = 2;
    public static final int attrValue110 = 8;
    public static final int attrValue111 = 7;
    public static final int attrValue112 = 4;
    public static final int attrValue113 = 3;
    public static final int attrValue114 = 9;
    public static final int attrValue115 = 9;
    public static final int attrValue116 = 5;
    public static final int attrValue117 = 4;
    public static final int attrValue118 = 0;
    public static final int attrValue119 = 10;
    public static final int attrValue120 = 10;
    public static final int attrValue121 = 6;
    public static final int attrValue122 = 5;
    public static final int attrValue123 = 1;
    public static final int attrValue124 = 11;
    public static final int attrValue125 = 12;
    public static final int attrValue126 = 6;
    public static final int attrValue127 = 12;
    public static final int attrValue128 = 13;
    public static final int attrValue129 = 1;
    public static final int attrValue130 = 7;
    public static final int attrValue131 = 0;
    public static final int attrValue132 = 13;
    public static final int attrValue133 = 14;
    public static final int attrValue134 = 2;
    public static final int attrValue135 = 8;
    public static final int attrValue136 = 1;
    public static final int attrValue137 = 14;
    public static final int attrValue138 = 15;
    public static final int attrValue139 = 3;
    public static final int attrValue140 = 2;
    public static final int attrValue141 = 15;
    public static final int attrValue142 = 17;
    public static final int attrValue143 = 4;
    public static final int attrValue144 = 0;
    public static final int attrValue145 = 3;
    public static final int attrValue146 = 16;
    public static final int attrValue147 = 20;
    public static final int attrValue148 = 5;
    public static final int attrValue149 = 3;
    public static final int attrValue150 = 4;
    public static final int attrValue151 = 17;
    public static final int attrValue152 = 22;
    public static final int attrValue153 = 6;
    public static final int attrValue154 = 5;
    public static final int attrValue155 = 18;
    public static final int attrValue156 = 25;
    public static final int attrValue157 = 7;
    public static final int attrValue158 = 0;
    public static final int attrValue159 = 6;
    public static final int attrValue160 = 19;
    public static final int attrValue161 = 26;
    public static final int attrValue162 = 8;
    public static final int attrValue163 = 1;
    public static final int attrValue164 = 7;
    public static final int attrValue165 = 20;
    public static final int attrValue166 = 27;
    public static final int attrValue167 = 9;
    public static final int attrValue168 = 8;
    public static final int attrValue169 = 21;
    public static final int attrValue170 = 28;
    public static final int attrValue171 = 10;
    public static final int attrValue172 = 0;
    public static final int attrValue173 = 9;
    /**
     * This starts a run that climbs by one: attrValue174, 178, 183, 187, 192, 196, 199 and 203
     * hold 22 through 29.
     */
    public static final int attrValue174 = 22;
    public static final int attrValue175 = 11;
    public static final int attrValue176 = 1;
    public static final int attrValue177 = 10;
    public static final int attrValue178 = 23;
    public static final int attrValue179 = 0;
    public static final int attrValue180 = 12;
    public static final int attrValue181 = 2;
    public static final int attrValue182 = 11;
    public static final int attrValue183 = 24;
    public static final int attrValue184 = 13;
    public static final int attrValue185 = 3;
    public static final int attrValue186 = 12;
    public static final int attrValue187 = 25;
    public static final int attrValue188 = 0;
    public static final int attrValue189 = 14;
    public static final int attrValue190 = 4;
    public static final int attrValue191 = 13;
    public static final int attrValue192 = 26;
    public static final int attrValue193 = 17;
    public static final int attrValue194 = 5;
    public static final int attrValue195 = 14;
    public static final int attrValue196 = 27;
    public static final int attrValue197 = 18;
    public static final int attrValue198 = 15;
    public static final int attrValue199 = 28;
    public static final int attrValue200 = 0;
    public static final int attrValue201 = 0;
    public static final int attrValue202 = 16;
    public static final int attrValue203 = 29;

    /**
     * Twenty-nine ascending values. Ten of them, 2130903143 through 2130903148, 2130903250,
     * 2130903287, 2130903353 and 2130903404, also appear in attrIdList39.
     */
    public static final int[] attrIdList1 = new int[]{
            2130903095, 2130903097, 2130903098, 2130903143, 2130903144,
            2130903145, 2130903146, 2130903147, 2130903148, 2130903152,
            2130903158, 2130903159, 2130903181, 2130903207, 2130903208,
            2130903211, 2130903212, 2130903213, 2130903218, 2130903221,
            2130903250, 2130903271, 2130903287, 2130903290, 2130903291,
            2130903353, 2130903356, 2130903404, 2130903413
    };

    /**
     * Single-element array whose value is also the first entry of attrIdList25.
     */
    public static final int[] attrIdList2 = new int[]{
            16842931
    };

    public static final int[] attrIdList3 = new int[]{
            16843071
    };

    /**
     * Zero-length array: a loop over it runs no iterations, and any index into it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdList4 = new int[]{};

    /**
     * Five of these six values, 2130903095, 2130903097, 2130903207, 2130903356 and 2130903413, are
     * also in attrIdList1; only 2130903127 is not.
     */
    public static final int[] attrIdList5 = new int[]{
            2130903095, 2130903097, 2130903127, 2130903207,
            2130903356, 2130903413
    };

    public static final int[] attrIdList6 = new int[]{
            2130903182, 2130903219
    };

    /**
     * The leading 16842994 also appears in attrIdList42.
     */
    public static final int[] attrIdList7 = new int[]{
            16842994, 2130903117, 2130903118, 2130903239,
            2130903240, 2130903267, 2130903329, 2130903340
    };

    /**
     * Holds the same six values in the same order as attrIdList35 but is a separate array object,
     * so changing an element of one leaves the other as it was.
     */
    public static final int[] attrIdList8 = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * 16843161 is also the only entry of attrIdList36 and the first entry of attrIdList10.
     * 16842960 recurs in attrIdList27, attrIdList28 and attrIdList42.
     */
    public static final int[] attrIdList9 = new int[]{
            16842960, 16843161
    };

    public static final int[] attrIdList10 = new int[]{
            16843161, 16843849, 16843850, 16843851
    };

    public static final int[] attrIdList11 = new int[]{
            16843033, 2130903347, 2130903402, 2130903403
    };

    public static final int[] attrIdList12 = new int[]{
            16843074, 2130903398, 2130903399, 2130903400
    };

    /**
     * Begins with 16842804, like attrIdList14, but every later value here is below 17,000,000.
     */
    public static final int[] attrIdList13 = new int[]{
            16842804, 16843117, 16843118, 16843119,
            16843120, 16843666, 16843667
    };

    /**
     * After the shared leading 16842804, every value is above 2,130,000,000. The last four,
     * 2130903194, 2130903203, 2130903368 and 2130903383, are also the last four of attrIdList38.
     */
    public static final int[] attrIdList14 = new int[]{
            16842804, 2130903089, 2130903090, 2130903091,
            2130903092, 2130903093, 2130903164, 2130903165,
            2130903166, 2130903169, 2130903171, 2130903172,
            2130903173, 2130903174, 2130903191, 2130903194,
            2130903203, 2130903224, 2130903234, 2130903368,
            2130903383
    };

    /**
     * The longest array in the class; its 2130903211 also appears in attrIdList1.
     */
    public static final int[] attrIdList15 = new int[]{
            16842839, 16842926, 2130903042, 2130903043,
            2130903044, 2130903045, 2130903046, 2130903047,
            2130903048, 2130903049, 2130903050, 2130903051,
            2130903052, 2130903053, 2130903054, 2130903056,
            2130903057, 2130903058, 2130903059, 2130903060,
            2130903061, 2130903062, 2130903063, 2130903064,
            2130903065, 2130903066, 2130903067, 2130903068,
            2130903069, 2130903070, 2130903071, 2130903072,
            2130903075, 2130903078, 2130903079, 2130903080,
            2130903081, 2130903088, 2130903108, 2130903110,
            2130903111, 2130903112, 2130903113, 2130903114,
            2130903119, 2130903120, 2130903123, 2130903124,
            2130903131, 2130903132, 2130903133, 2130903134,
            2130903135, 2130903136, 2130903137, 2130903138,
            2130903139, 2130903140, 2130903149, 2130903155,
            2130903156, 2130903157, 2130903160, 2130903162,
            2130903176, 2130903177, 2130903178, 2130903179,
            2130903180, 2130903211, 2130903217, 2130903235,
            2130903236, 2130903237, 2130903238, 2130903241,
            2130903242, 2130903243, 2130903244, 2130903245,
            2130903246, 2130903247, 2130903248, 2130903249,
            2130903280, 2130903281, 2130903282, 2130903286,
            2130903288, 2130903296, 2130903298, 2130903299,
            2130903300, 2130903317, 2130903318, 2130903319,
            2130903320, 2130903344, 2130903345, 2130903364,
            2130903369, 2130903370, 2130903371, 2130903372,
            2130903373, 2130903374, 2130903375, 2130903376,
            2130903378, 2130903382, 2130903414, 2130903415,
            2130903416, 2130903417, 2130903436, 2130903438,
            2130903439, 2130903440, 2130903441, 2130903442,
            2130903443, 2130903444, 2130903445, 2130903446,
            2130903447
    };

    public static final int[] attrIdList16 = new int[]{
            2130903082
    };

    /**
     * Begins with 16843173, the same first value as attrIdList23.
     */
    public static final int[] attrIdList17 = new int[]{
            16843173, 16843551, 2130903083
    };

    public static final int[] attrIdList18 = new int[]{
            16843015, 2130903115, 2130903121, 2130903122
    };

    public static final int[] attrIdList19 = new int[]{
            2130903086, 2130903087, 2130903102, 2130903130,
            2130903170, 2130903205, 2130903342, 2130903390
    };

    public static final int[] attrIdList20 = new int[]{
            2130903195, 2130903196, 2130903197, 2130903198,
            2130903199, 2130903200, 2130903201
    };

    /**
     * 2130903203 here also appears in attrIdList14 and attrIdList38.
     */
    public static final int[] attrIdList21 = new int[]{
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130903193, 2130903202, 2130903203,
            2130903204, 2130903428
    };

    public static final int[] attrIdList22 = new int[]{
            16843165, 16843166, 16843169, 16843170,
            16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051
    };

    public static final int[] attrIdList23 = new int[]{
            16843173, 16844052
    };

    public static final int[] attrIdList24 = new int[]{
            16842927, 16842948, 16843046, 16843047,
            16843048, 2130903159, 2130903161, 2130903263,
            2130903327
    };

    public static final int[] attrIdList25 = new int[]{
            16842931, 16842996, 16842997, 16843137
    };

    public static final int[] attrIdList26 = new int[]{
            16843436, 16843437
    };

    /**
     * Each value here except 16843232 also appears in attrIdList28.
     */
    public static final int[] attrIdList27 = new int[]{
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    public static final int[] attrIdList28 = new int[]{
            16842754, 16842766, 16842960, 16843014, 16843156,
            16843230, 16843231, 16843233, 16843234, 16843235,
            16843236, 16843237, 16843375, 2130903055, 2130903073,
            2130903074, 2130903084, 2130903142, 2130903214,
            2130903215, 2130903273, 2130903326, 2130903418
    };

    public static final int[] attrIdList29 = new int[]{
            16842926, 16843052, 16843053, 16843054,
            16843055, 16843056, 16843057, 2130903289,
            2130903351
    };

    public static final int[] attrIdList30 = new int[]{
            16843126, 16843465, 2130903275
    };

    public static final int[] attrIdList31 = new int[]{
            2130903349
    };

    public static final int[] attrIdList32 = new int[]{
            2130903276, 2130903279
    };

    public static final int[] attrIdList33 = new int[]{
            16842970, 16843039, 16843296, 16843364, 2130903126, 2130903141,
            2130903153, 2130903206, 2130903216, 2130903225, 2130903293,
            2130903294, 2130903315, 2130903316, 2130903352, 2130903357,
            2130903437
    };

    public static final int[] attrIdList34 = new int[]{
            16842930, 16843126, 16843131, 16843362, 2130903287
    };

    /**
     * Element for element equal to attrIdList8: Arrays.equals on the two returns true, while == on
     * the two references is false.
     */
    public static final int[] attrIdList35 = new int[]{
            16843036, 16843156, 16843157,
            16843158, 16843532, 16843533
    };

    /**
     * Its single value is also the last entry of attrIdList9 and the first of attrIdList10.
     */
    public static final int[] attrIdList36 = new int[]{
            16843161
    };

    public static final int[] attrIdList37 = new int[]{
            16843044, 16843045, 16843074, 2130903328, 2130903346, 2130903360, 2130903362,
            2130903365, 2130903394, 2130903396, 2130903397, 2130903422, 2130903426, 2130903427
    };

    /**
     * Twelve values below 17,000,000 are followed by four above 2,130,000,000, and those four
     * match four entries of attrIdList14.
     */
    public static final int[] attrIdList38 = new int[]{
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
            16843107, 16843108, 16843692, 16844165, 2130903194, 2130903203, 2130903368, 2130903383
    };

    /**
     * Thirty values, more than any other array except attrIdList15; it ends with the nine
     * consecutive values 2130903404 through 2130903412.
     */
    public static final int[] attrIdList39 = new int[]{
            16842927, 16843072, 2130903116, 2130903128,
            2130903129, 2130903143, 2130903144, 2130903145,
            2130903146, 2130903147, 2130903148, 2130903250,
            2130903251, 2130903262, 2130903264, 2130903269,
            2130903270, 2130903287, 2130903353, 2130903354,
            2130903355, 2130903404, 2130903405, 2130903406,
            2130903407, 2130903408, 2130903409, 2130903410,
            2130903411, 2130903412
    };

    public static final int[] attrIdList40 = new int[]{
            16842752, 16842970, 2130903277, 2130903278, 2130903389
    };

    public static final int[] attrIdList41 = new int[]{
            16842964, 2130903099, 2130903100
    };

    /**
     * 16842960 also appears in attrIdList9, attrIdList27 and attrIdList28, and 16842994 appears in
     * attrIdList7.
     */
    public static final int[] attrIdList42 = new int[]{
            16842960, 16842994, 16842995
    };
}
