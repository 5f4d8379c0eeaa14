/*
 * Stand-in for the picd20 and picd2320 native libraries that ReduceImageService loads beside
 * aimtools. They hold nothing that the app calls: the requant itself is in aimtools.c.
 */
