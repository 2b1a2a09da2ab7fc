/*
 * Draws an image as horizontal bands, each shifted sideways by a value sampled from a shared
 * fixed-point sine table, so the image ripples. update advances every band's phase by speed and
 * recomputes its pixel offset, and draw then blits the bands at those offsets, so calling update
 * once per frame before draw animates the wave. The table is built once by the static initializer,
 * and the static scale divisor is set by each constructor call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveStrip {
    /**
     * Holds one full period in 1024 entries: 0 to 255 rise to 4095, 256 to 511 mirror back to 0,
     * and 512 to 1023 repeat the first half negated.
     */
    private static short[] sineTable;
    public int width;
    public int height;
    /**
     * Phase steps added per update, which the constructor fixes at 1.
     */
    private int speed;
    /**
     * Band height in pixels, fixed at 1 so that each pixel row moves on its own.
     */
    private int stripHeight;
    /**
     * Per-band wave position, where each unit advances 16 table entries, so a phase completes a
     * cycle every 64 units.
     */
    private int[] phases;
    /**
     * Per-band horizontal shift in pixels, which stays zero until the first update.
     */
    private int[] offsets;
    /**
     * Static divisor turning table values into pixels: 4095 divided by 1024 truncates to 3, so
     * shifts stay within -3 to 3.
     */
    private static int scale;

    static {
        // Runs once at class load, so the table is filled before any instance can sample it.
        initSineTable();
    }

    // One strip per pixel row of a width x height image; each row starts one step further along the wave.
    public WaveStrip(int width, int height) {
        this.width = width;
        this.height = height;
        this.stripHeight = 1;
        this.speed = 1;
        // Both arrays get one slot per band, so a height of 48 gives 48 bands.
        this.phases = new int[height / this.stripHeight];
        this.offsets = new int[height / this.stripHeight];
        for (int i = 0; i < this.phases.length; i++) {
            // Row i starts at phase i, so neighbouring rows lag by 16 entries and a 64-row image
            // shows one full wave.
            this.phases[i] = i;
        }
        // Shared by all instances, and every construction sets it to 1024 again.
        scale = 1024;
    }

    /**
     * Draws at (x, y) with each band nudged sideways; tex must be at least width wide and height
     * tall, otherwise drawRegion rejects the region.
     */
    public final void draw(Graphics g, Image tex, int x, int y) {
        // Bands never overlap, so drawing from the bottom up gives the same picture as drawing top
        // down.
        for (int i = offsets.length - 1; i >= 0; i--) {
            // Copies band i from the texture with no transform, shifted by offsets[i]; anchor 20
            // is TOP | LEFT.
            g.drawRegion(tex, 0, i * stripHeight, width, stripHeight, 0, x + offsets[i], y + i * stripHeight, 20);
        }
    }

    public final void update() {
        // Must run before draw in each frame, since draw only reads the offsets stored here.
        for (int i = offsets.length - 1; i >= 0; i--) {
            // Phases grow without limit, and the mask in sampleSine keeps the wave continuous even
            // after the int wraps, because 2^32 is a multiple of 1024.
            this.phases[i] += this.speed;
            this.offsets[i] = sampleSine(this.phases[i]);
        }
    }

    private static int sampleSine(int index) {
        // Phase 4 gives index 64 and value 1567, which yields 1; phase 16 reaches 4095 for 3, and
        // phase 48 reaches -4095 for -3, truncating toward zero.
        return sineTable[index * 16 & 1023] / scale;
    }

    // Quarter-wave sine values scaled to 4095, mirrored and negated to fill the full period.
    private static void initSineTable() {
        sineTable = new short[1024];
        int i = 0;
        // The first quarter is listed explicitly, and entries 253 to 255 all hold the peak.
        sineTable[0] = 0;
        sineTable[1] = 25;
        sineTable[2] = 50;
        sineTable[3] = 75;
        sineTable[4] = 100;
        sineTable[5] = 125;
        sineTable[6] = 150;
        sineTable[7] = 175;
        sineTable[8] = 200;
        sineTable[9] = 226;
        sineTable[10] = 251;
        sineTable[11] = 276;
        sineTable[12] = 301;
        sineTable[13] = 326;
        sineTable[14] = 351;
        sineTable[15] = 376;
        sineTable[16] = 401;
        sineTable[17] = 426;
        sineTable[18] = 451;
        sineTable[19] = 476;
        sineTable[20] = 501;
        sineTable[21] = 526;
        sineTable[22] = 551;
        sineTable[23] = 576;
        sineTable[24] = 601;
        sineTable[25] = 625;
        sineTable[26] = 650;
        sineTable[27] = 675;
        sineTable[28] = 700;
        sineTable[29] = 725;
        sineTable[30] = 749;
        sineTable[31] = 774;
        sineTable[32] = 799;
        sineTable[33] = 823;
        sineTable[34] = 848;
        sineTable[35] = 872;
        sineTable[36] = 897;
        sineTable[37] = 921;
        sineTable[38] = 946;
        sineTable[39] = 970;
        sineTable[40] = 995;
        sineTable[41] = 1019;
        sineTable[42] = 1043;
        sineTable[43] = 1068;
        sineTable[44] = 1092;
        sineTable[45] = 1116;
        sineTable[46] = 1140;
        sineTable[47] = 1164;
        sineTable[48] = 1189;
        sineTable[49] = 1213;
        sineTable[50] = 1237;
        sineTable[51] = 1260;
        sineTable[52] = 1284;
        sineTable[53] = 1308;
        sineTable[54] = 1332;
        sineTable[55] = 1356;
        sineTable[56] = 1379;
        sineTable[57] = 1403;
        sineTable[58] = 1427;
        sineTable[59] = 1450;
        sineTable[60] = 1474;
        sineTable[61] = 1497;
        sineTable[62] = 1520;
        sineTable[63] = 1544;
        sineTable[64] = 1567;
        sineTable[65] = 1590;
        sineTable[66] = 1613;
        sineTable[67] = 1636;
        sineTable[68] = 1659;
        sineTable[69] = 1682;
        sineTable[70] = 1705;
        sineTable[71] = 1728;
        sineTable[72] = 1751;
        sineTable[73] = 1773;
        sineTable[74] = 1796;
        sineTable[75] = 1819;
        sineTable[76] = 1841;
        sineTable[77] = 1864;
        sineTable[78] = 1886;
        sineTable[79] = 1908;
        sineTable[80] = 1930;
        sineTable[81] = 1952;
        sineTable[82] = 1975;
        sineTable[83] = 1997;
        sineTable[84] = 2018;
        sineTable[85] = 2040;
        sineTable[86] = 2062;
        sineTable[87] = 2084;
        sineTable[88] = 2105;
        sineTable[89] = 2127;
        sineTable[90] = 2148;
        sineTable[91] = 2170;
        sineTable[92] = 2191;
        sineTable[93] = 2212;
        sineTable[94] = 2233;
        sineTable[95] = 2254;
        sineTable[96] = 2275;
        sineTable[97] = 2296;
        sineTable[98] = 2317;
        sineTable[99] = 2337;
        sineTable[100] = 2358;
        sineTable[101] = 2379;
        sineTable[102] = 2399;
        sineTable[103] = 2419;
        sineTable[104] = 2439;
        sineTable[105] = 2460;
        sineTable[106] = 2480;
        sineTable[107] = 2500;
        sineTable[108] = 2519;
        sineTable[109] = 2539;
        sineTable[110] = 2559;
        sineTable[111] = 2578;
        sineTable[112] = 2598;
        sineTable[113] = 2617;
        sineTable[114] = 2637;
        sineTable[115] = 2656;
        sineTable[116] = 2675;
        sineTable[117] = 2694;
        sineTable[118] = 2713;
        sineTable[119] = 2732;
        sineTable[120] = 2750;
        sineTable[121] = 2769;
        sineTable[122] = 2787;
        sineTable[123] = 2806;
        sineTable[124] = 2824;
        sineTable[125] = 2842;
        sineTable[126] = 2860;
        sineTable[127] = 2878;
        sineTable[128] = 2896;
        sineTable[129] = 2914;
        sineTable[130] = 2931;
        sineTable[131] = 2949;
        sineTable[132] = 2966;
        sineTable[133] = 2983;
        sineTable[134] = 3000;
        sineTable[135] = 3018;
        sineTable[136] = 3034;
        sineTable[137] = 3051;
        sineTable[138] = 3068;
        sineTable[139] = 3085;
        sineTable[140] = 3101;
        sineTable[141] = 3117;
        sineTable[142] = 3134;
        sineTable[143] = 3150;
        sineTable[144] = 3166;
        sineTable[145] = 3182;
        sineTable[146] = 3197;
        sineTable[147] = 3213;
        sineTable[148] = 3229;
        sineTable[149] = 3244;
        sineTable[150] = 3259;
        sineTable[151] = 3274;
        sineTable[152] = 3289;
        sineTable[153] = 3304;
        sineTable[154] = 3319;
        sineTable[155] = 3334;
        sineTable[156] = 3348;
        sineTable[157] = 3363;
        sineTable[158] = 3377;
        sineTable[159] = 3391;
        sineTable[160] = 3405;
        sineTable[161] = 3419;
        sineTable[162] = 3433;
        sineTable[163] = 3447;
        sineTable[164] = 3460;
        sineTable[165] = 3473;
        sineTable[166] = 3487;
        sineTable[167] = 3500;
        sineTable[168] = 3513;
        sineTable[169] = 3526;
        sineTable[170] = 3538;
        sineTable[171] = 3551;
        sineTable[172] = 3563;
        sineTable[173] = 3576;
        sineTable[174] = 3588;
        sineTable[175] = 3600;
        sineTable[176] = 3612;
        sineTable[177] = 3624;
        sineTable[178] = 3635;
        sineTable[179] = 3647;
        sineTable[180] = 3658;
        sineTable[181] = 3669;
        sineTable[182] = 3680;
        sineTable[183] = 3691;
        sineTable[184] = 3702;
        sineTable[185] = 3713;
        sineTable[186] = 3723;
        sineTable[187] = 3734;
        sineTable[188] = 3744;
        sineTable[189] = 3754;
        sineTable[190] = 3764;
        sineTable[191] = 3774;
        sineTable[192] = 3784;
        sineTable[193] = 3793;
        sineTable[194] = 3803;
        sineTable[195] = 3812;
        sineTable[196] = 3821;
        sineTable[197] = 3830;
        sineTable[198] = 3839;
        sineTable[199] = 3848;
        sineTable[200] = 3856;
        sineTable[201] = 3864;
        sineTable[202] = 3873;
        sineTable[203] = 3881;
        sineTable[204] = 3889;
        sineTable[205] = 3897;
        sineTable[206] = 3904;
        sineTable[207] = 3912;
        sineTable[208] = 3919;
        sineTable[209] = 3926;
        sineTable[210] = 3933;
        sineTable[211] = 3940;
        sineTable[212] = 3947;
        sineTable[213] = 3954;
        sineTable[214] = 3960;
        sineTable[215] = 3967;
        sineTable[216] = 3973;
        sineTable[217] = 3979;
        sineTable[218] = 3985;
        sineTable[219] = 3990;
        sineTable[220] = 3996;
        sineTable[221] = 4001;
        sineTable[222] = 4007;
        sineTable[223] = 4012;
        sineTable[224] = 4017;
        sineTable[225] = 4022;
        sineTable[226] = 4026;
        sineTable[227] = 4031;
        sineTable[228] = 4035;
        sineTable[229] = 4039;
        sineTable[230] = 4043;
        sineTable[231] = 4047;
        sineTable[232] = 4051;
        sineTable[233] = 4055;
        sineTable[234] = 4058;
        sineTable[235] = 4062;
        sineTable[236] = 4065;
        sineTable[237] = 4068;
        sineTable[238] = 4071;
        sineTable[239] = 4073;
        sineTable[240] = 4076;
        sineTable[241] = 4078;
        sineTable[242] = 4080;
        sineTable[243] = 4082;
        sineTable[244] = 4084;
        sineTable[245] = 4086;
        sineTable[246] = 4088;
        sineTable[247] = 4089;
        sineTable[248] = 4091;
        sineTable[249] = 4092;
        sineTable[250] = 4093;
        sineTable[251] = 4094;
        sineTable[252] = 4094;
        sineTable[253] = 4095;
        sineTable[254] = 4095;
        sineTable[255] = 4095;
        // Entry 256 + i copies entry 255 - i, so 256 repeats 4095 from 255 and 511 ends at 0 from
        // entry 0.
        while (i < 256) {
            sineTable[i + 256] = sineTable[511 - (i + 256)];
            i++;
        }
        int j = 512;
        // The second half negates the first, so entry 513 becomes -25 and 768 becomes -4095.
        while (j < 1024) {
            sineTable[j] = (short) (-sineTable[j - 512]);
            j++;
        }
    }
}
