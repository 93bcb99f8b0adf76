import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members: an actor drawing helper, a strip builder and the shared gameOver
 * flag.
 */
public final class GameEngine {

    public static boolean gameOver;

    // Draws the actor shifted by a per-type, per-variant offset for the given horizontal (D) and vertical (E) anchor codes.
    public static final void drawAligned(Graphics g, Actor a, int D, int E) {
        // Both offsets start at 0. Any type, variant or anchor code that no branch matches draws
        // the actor exactly at (x, y).
        int dx = 0;
        int dy = 0;
        byte f = a.variant;
        final int t;
        // t is assigned as the left operand of the first &&, which always evaluates, so t is set
        // before every later test in the chain. Types 1024, 1038 and 1028 match only for the
        // variants listed. Any other variant of those types matches nothing here or below, and it
        // lies above 768, so it is drawn with no offset.
        if ((t = a.typeId) == 1024 && f == 0) {
            switch (D) {
                case 0:
                    dx = -14;
                    break;
                case 1:
                    dx = 14;
                    break;
                default:
                    break;
            }
            switch (E) {
                case 2:
                    dy = -18;
                    break;
                case 4:
                    dy = 2;
                    break;
                default:
                    break;
            }
        } else if (t == 1043 || t == 1044) {
            switch (E) {
                case 4:
                    dy = -3;
                    break;
                default:
                    break;
            }
            switch (D) {
                case 5:
                    dx = -4;
                    break;
                default:
                    break;
            }
        } else if (t == 1038 && f == 0) {
            switch (D) {
                case 0:
                    dx = -28;
                    break;
                case 1:
                    dx = 30;
                    break;
                default:
                    break;
            }
            switch (E) {
                case 2:
                    dy = -69;
                    break;
                case 3:
                    dy = -14;
                    break;
                case 4:
                    dy = -42;
                    break;
                default:
                    break;
            }
        } else if (t >= 1030 && t <= 1033) {
            switch (D) {
                case 5:
                    dx = -5;
                    break;
                default:
                    break;
            }
            switch (E) {

                case 3:
                    dy = 40;
                    break;
                default:
                    break;
            }
        } else if (t == 1281) {
            switch (E) {
                case 3:
                    dy = 47;
                    break;
                default:
                    break;
            }
        } else if (t == 1028 && f == 0) {
            switch (E) {
                case 3:
                    dy = 29;
                    break;
                default:
                    break;
            }
        } else if (t == 1028 && f == 1) {
            switch (E) {

                case 3:
                    dy = 31;
                    break;
                default:
                    break;
            }
        } else if (t == 1027) {
            switch (E) {
                case 3:
                    dy = 54;
                    break;
                default:
                    break;
            }
        } else if (t == 256) {
            switch (E) {
                case 3:
                    if (f == 5) {
                        dy = 37;
                    }
                    break;
                default:
                    break;
            }
            switch (E) {
                case 3:
                    if (f == 6 || f == 7) {
                        dy = 37;
                    }
                    break;
                default:
                    break;
            }
        }
        // The case values here (0 to 3 and 0x200 to 0x203) never equal a type id tested in the
        // chain above, so this switch never overwrites those offsets; only the variant 4 block
        // below can. Within each case the variant tests are disjoint, so their order does not
        // matter.
        switch (t) {
            // Types 0 to 3 share one layout. Variants 0-1 and 2-3 pair up for D 0/1 and E 2/4.
            // Only variants 7, 8 and 12 have D 7 or E 6 offsets. For E 3, variants 0 and 1 move
            // the opposite way from 5 to 12.
            case 0:
                switch (D) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -24;
                        }
                        if (f == 2 || f == 3) {
                            dx = -23;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 23;
                        }
                        if (f == 2 || f == 3) {
                            dx = 24;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }

                        if (f == 7 || f == 8) {
                            dx = -34;
                        }
                        break;
                    default:
                        break;
                }
                switch (E) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -67;
                        }
                        if (f == 2 || f == 3) {
                            dy = -39;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 36;
                        }
                        if (f == 12) {
                            dy = 32;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 34;
                        }
                        if (f == 0 || f == 1) {
                            dy = -23;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -45;
                        }
                        if (f == 2 || f == 3) {
                            dy = -20;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }

                        if (f == 7 || f == 8) {
                            dy = -42;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (D) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -21;
                        }
                        if (f == 2 || f == 3) {
                            dx = -23;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 21;
                        }
                        if (f == 2 || f == 3) {
                            dx = 24;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }
                        if (f == 7 || f == 8) {
                            dx = -29;
                        }
                        break;
                    default:
                        break;
                }
                switch (E) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -74;
                        }
                        if (f == 2 || f == 3) {
                            dy = -43;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 20;
                        }
                        if (f == 12) {
                            dy = 32;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 20;
                        }
                        if (f == 0 || f == 1) {
                            dy = -31;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -53;
                        }
                        if (f == 2 || f == 3) {
                            dy = -21;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }

                        if (f == 7 || f == 8) {
                            dy = -43;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:

                switch (D) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -30;
                        }
                        if (f == 2 || f == 3) {
                            dx = -31;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 31;
                        }
                        if (f == 2 || f == 3) {
                            dx = 24;
                        }
                        break;
                    case 5:
                        if (f == 2 || f == 3) {
                            dx = -1;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }
                        if (f == 7 || f == 8) {
                            dx = -30;
                        }
                        break;
                    default:
                        break;
                }

                switch (E) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -70;
                        }
                        if (f == 2 || f == 3) {
                            dy = -47;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 15;
                        }
                        if (f == 12) {
                            dy = 32;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 15;
                        }
                        if (f == 0 || f == 1) {
                            dy = -17;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -44;
                        }
                        if (f == 2 || f == 3) {
                            dy = -23;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }

                        if (f == 7 || f == 8) {
                            dy = -35;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (D) {
                    case 0:
                        if (f == 0 || f == 1) {
                            dx = -20;
                        }
                        if (f == 2 || f == 3) {
                            dx = -18;
                        }
                        break;
                    case 1:
                        if (f == 0 || f == 1) {
                            dx = 19;
                        }
                        if (f == 2 || f == 3) {
                            dx = 19;
                        }
                        break;
                    case 7:
                        if (f == 12) {
                            dx = 50;
                        }
                        if (f == 7 || f == 8) {
                            dx = -20;
                        }
                        break;
                    default:
                        break;
                }
                switch (E) {
                    case 2:
                        if (f == 0 || f == 1) {
                            dy = -69;
                        }
                        if (f == 2 || f == 3) {
                            dy = -47;
                        }
                        break;
                    case 3:
                        if (f == 5 || f == 6) {
                            dy = 23;
                        }

                        if (f == 12) {
                            dy = 33;
                        }
                        if (f == 7 || f == 8 || f == 9 || f == 10 || f == 11) {
                            dy = 23;
                        }
                        if (f == 0 || f == 1) {
                            dy = -22;
                        }
                        break;
                    case 4:
                        if (f == 0 || f == 1) {
                            dy = -46;
                        }
                        if (f == 2 || f == 3) {
                            dy = -23;
                        }
                        break;
                    case 6:
                        if (f == 12) {
                            dy = -28;
                        }
                        if (f == 7 || f == 8) {
                            dy = -28;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Types 0x200 to 0x203 (512 to 515) are keyed per single variant 0, 1, 3, 5 and 6,
            // plus the pair 7-8. Variant 2 gets no offset in any of them. Variant 4 is left to the
            // final block. There is no default branch, so an unlisted D or E leaves the value at
            // 0.
            case 0x200:
                switch (D) {
                    case 0: {
                        if (f == 0) {
                            dx = -39;
                        }
                        if (f == 3) {
                            dx = -32;
                        }
                        if (f == 1) {
                            dx = -37;
                        }
                        if (f == 5) {
                            dx = -38;
                        }
                        if (f == 6) {
                            dx = -35;
                        }

                    }
                    break;
                    case 1: {
                        if (f == 0) {
                            dx = 36;
                        }
                        if (f == 3) {
                            dx = 42;
                        }
                        if (f == 1) {
                            dx = 35;
                        }
                        if (f == 5) {
                            dx = 38;
                        }
                        if (f == 6) {
                            dx = 35;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 0) {
                            dx = -1;
                        }
                        if (f == 3) {
                            dx = 5;
                        }
                        if (f == 1) {
                            dx = -1;
                        }
                    }
                    break;
                }
                switch (E) {
                    case 2: {
                        if (f == 0) {
                            dy = -101;
                        }
                        if (f == 3) {
                            dy = -40;
                        }
                        if (f == 1) {
                            dy = -101;
                        }
                        if (f == 5) {
                            dy = -96;
                        }
                        if (f == 6) {
                            dy = -101;
                        }
                        if (f == 7 || f == 8) {
                            dy = -101;
                        }
                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -33;
                        }
                        if (f == 3) {
                            dy = 21;
                        }
                        if (f == 1) {
                            dy = -33;
                        }
                        if (f == 5) {
                            dy = 1;
                        }
                        if (f == 6) {
                            dy = -2;
                        }
                        if (f == 7 || f == 8) {
                            dy = 55;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -67;
                        }
                        if (f == 3) {
                            dy = -10;
                        }
                        if (f == 1) {
                            dy = -67;
                        }
                        if (f == 5) {
                            dy = -48;
                        }
                        if (f == 6) {
                            dy = -51;
                        }
                        if (f == 7 || f == 8) {
                            dy = -23;
                        }
                    }
                    break;
                }
                break;
            case 0x201:
                switch (D) {
                    case 0: {
                        if (f == 0) {
                            dx = -33;
                        }
                        if (f == 3) {
                            dx = -36;
                        }
                        if (f == 1) {
                            dx = -36;
                        }
                        if (f == 5) {
                            dx = -37;
                        }
                        if (f == 6) {
                            dx = -32;
                        }
                    }
                    break;
                    case 1: {
                        if (f == 0) {
                            dx = 33;
                        }
                        if (f == 3) {
                            dx = 36;
                        }
                        if (f == 1) {
                            dx = 31;
                        }
                        if (f == 5) {
                            dx = 37;
                        }
                        if (f == 6) {
                            dx = 32;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 1) {
                            dx = -2;
                        }
                    }
                    break;
                }
                switch (E) {
                    case 2: {
                        if (f == 0) {
                            dy = -90;
                        }
                        if (f == 3) {
                            dy = -47;
                        }
                        if (f == 1) {
                            dy = -97;
                        }
                        if (f == 5) {
                            dy = -98;
                        }
                        if (f == 6) {
                            dy = -97;
                        }
                        if (f == 7 || f == 8) {
                            dy = -97;
                        }
                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -30;
                        }
                        if (f == 3) {
                            dy = 20;
                        }
                        if (f == 1) {
                            dy = -32;
                        }
                        if (f == 5) {
                            dy = 18;
                        }
                        if (f == 6) {
                            dy = -18;
                        }
                        if (f == 7 || f == 8) {
                            dy = 53;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -60;
                        }
                        if (f == 3) {
                            dy = -14;
                        }
                        if (f == 1) {
                            dy = -65;
                        }
                        if (f == 5) {
                            dy = -35;
                        }
                        if (f == 6) {
                            dy = -40;
                        }
                        if (f == 7 || f == 8) {
                            dy = -22;
                        }
                    }
                    break;
                }
                break;
            case 0x202:
                switch (D) {
                    case 0: {
                        if (f == 0) {
                            dx = -25;
                        }
                        if (f == 3) {
                            dx = -47;
                        }
                        if (f == 1) {
                            dx = -25;
                        }
                        if (f == 5) {
                            dx = -48;
                        }
                        if (f == 6) {
                            dx = -51;
                        }
                    }
                    break;
                    case 1: {
                        if (f == 0) {
                            dx = 29;
                        }
                        if (f == 3) {
                            dx = 47;
                        }
                        if (f == 1) {
                            dx = 29;
                        }
                        if (f == 5) {
                            dx = 45;
                        }
                        if (f == 6) {
                            dx = 51;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 0) {
                            dx = 2;
                        }
                        if (f == 1) {
                            dx = 2;
                        }
                        if (f == 5) {
                            dx = -1;
                        }
                    }
                    break;
                }
                switch (E) {
                    case 2: {
                        if (f == 0) {
                            dy = -81;
                        }
                        if (f == 3) {
                            dy = -48;
                        }
                        if (f == 1) {
                            dy = -81;
                        }
                        if (f == 5) {
                            dy = -91;
                        }
                        if (f == 6) {
                            dy = -96;
                        }
                        if (f == 7 || f == 8) {
                            dy = -96;
                        }
                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -27;
                        }
                        if (f == 3) {
                            dy = 28;
                        }
                        if (f == 1) {
                            dy = -27;
                        }
                        if (f == 5) {
                            dy = -16;
                        }
                        if (f == 6) {
                            dy = 14;
                        }
                        if (f == 7 || f == 8) {
                            dy = 41;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -54;
                        }
                        if (f == 3) {
                            dy = -10;
                        }
                        if (f == 1) {
                            dy = -54;
                        }
                        if (f == 5) {
                            dy = -54;
                        }
                        if (f == 6) {
                            dy = -41;
                        }
                        if (f == 7 || f == 8) {
                            dy = -28;
                        }
                    }
                    break;
                }
                break;
            case 0x203:
                switch (D) {
                    case 0: {
                        if (f == 0) {
                            dx = -35;
                        }
                        if (f == 3) {
                            dx = -28;
                        }
                        if (f == 1) {
                            dx = -35;
                        }
                        if (f == 5) {
                            dx = -38;
                        }
                        if (f == 6) {
                            dx = -46;
                        }
                    }
                    break;

                    case 1: {
                        if (f == 0) {
                            dx = 26;
                        }
                        if (f == 3) {
                            dx = 36;
                        }
                        if (f == 1) {
                            dx = 26;
                        }
                        if (f == 5) {
                            dx = 33;
                        }

                        if (f == 6) {
                            dx = 40;
                        }
                    }
                    break;
                    case 5: {
                        if (f == 0) {
                            dx = -4;
                        }
                        if (f == 3) {
                            dx = 4;
                        }
                        if (f == 1) {
                            dx = -4;
                        }
                        if (f == 5) {
                            dx = -2;
                        }
                        if (f == 6) {
                            dx = -3;
                        }
                        if (f == 7 || f == 8) {
                            dx = -3;
                        }
                    }
                    break;

                }
                switch (E) {
                    case 2: {
                        if (f == 0) {
                            dy = -100;
                        }
                        if (f == 3) {
                            dy = -40;
                        }
                        if (f == 1) {
                            dy = -100;
                        }
                        if (f == 5) {
                            dy = -99;
                        }
                        if (f == 6) {
                            dy = -100;
                        }
                        if (f == 7 || f == 8) {
                            dy = -100;
                        }

                    }
                    break;
                    case 3: {
                        if (f == 0) {
                            dy = -28;
                        }
                        if (f == 3) {
                            dy = 20;
                        }
                        if (f == 1) {
                            dy = -28;
                        }
                        if (f == 5) {
                            dy = 8;
                        }
                        if (f == 6) {
                            dy = 8;
                        }
                        if (f == 7 || f == 8) {
                            dy = 46;
                        }
                    }
                    break;
                    case 4: {
                        if (f == 0) {
                            dy = -64;
                        }
                        if (f == 3) {
                            dy = -10;
                        }
                        if (f == 1) {
                            dy = -64;
                        }
                        if (f == 5) {
                            dy = -46;
                        }
                        if (f == 6) {
                            dy = -46;
                        }
                        if (f == 7 || f == 8) {
                            dy = -27;
                        }
                    }
                    break;
                }
                break;
        }



        // This block runs last, so variant 4 of every type from 0 to 768 takes these values over
        // anything set above. That covers types 0 to 3, 256 and 0x200 to 0x203. It applies only to
        // E 2, 3 and 4 and to D 0 and 1; any other anchor code keeps what the earlier branches
        // gave, which for variant 4 is 0. Each switch tests a single code, so at most one
        // assignment to dy and one to dx takes effect.
        if (f == 4 && t >= 0 && t <= 768) {
            switch (E) {
                case 4: {
                    dy = -17;
                }
                break;
            }
            switch (E) {
                case 3: {
                    dy = 18;
                }
                break;
            }
            switch (E) {
                case 2: {
                    dy = -52;
                }
                break;
            }
            switch (D) {
                case 0: {
                    dx = -37;
                }
                break;
            }

            switch (D) {
                case 1: {
                    dx = 36;
                }
                break;
            }
        }
        // The offsets are subtracted, so a positive dx moves the sprite left and a positive dy
        // moves it up. For example, type 0, variant 0 with D 0 and E 2 gives dx -24 and dy -67, so
        // the actor is drawn at (x + 24, y + 67).
        a.drawAt(g, a.x - dx, a.y - dy);
    }

    // Builds a 75-pixel-high strip filled with bg and tiled with stone sprites, one column per started block of 25 pixels.
    private static final Image buildStrip(int frame, int bg, boolean red) {
        // When red is set, the same one-entry array is passed to all eight loads; otherwise null
        // is passed. loadImage is called eight times on every call of this method.
        final short[] p = red ? new short[]{0x0C00} : null;
        // The index order is what the loop relies on. im[3] and im[6] go in the first column of a
        // group, im[1], im[4] and im[7] in the second, and im[2] and im[5] in the third.
        // Reordering this array changes which sprite lands where.
        final Image[] im = new Image[]{
            Resources.loadImage((short) 25089, (byte) -1, p),
            Resources.loadImage((short) 25093, (byte) -1, p),
            Resources.loadImage((short) 25097, (byte) -1, p),
            Resources.loadImage((short) 25100, (byte) -1, p),
            Resources.loadImage((short) 25090, (byte) -1, p),
            Resources.loadImage((short) 25094, (byte) -1, p),
            Resources.loadImage((short) 25098, (byte) -1, p),
            Resources.loadImage((short) 25101, (byte) -1, p)
        };
        int D = 0, TT = 0, i = 0;
        // The column count is frame divided by 25, rounded up, and the strip width is that count
        // times 25. For example, frame 60 gives 3 columns and width 75; frame 50 gives 2 columns
        // and width 50. Because the width is a whole number of columns, the last column drawn
        // always fits inside the image.
        int bx = frame / 25;
        if (frame % 25 != 0) {
            bx++;
        }
        final int T = bx * 25;
        int C = 0;
        // For frame 0 the width is 0, and Image.createImage throws IllegalArgumentException for a
        // non-positive width. The image it returns is mutable, which is what lets getGraphics draw
        // into it.
        Image strip = Image.createImage(T, 75);
        Graphics g = strip.getGraphics();
        g.setColor(bg);
        // The fill must come before the sprites. Each column is only partly covered by sprites,
        // and the gaps must show bg.
        g.fillRect(0, 0, strip.getWidth(), strip.getHeight());

        // s cycles 1, 2, 3 and back to 1, drawing one 25-pixel column per pass. a counts finished
        // groups of three, so group a starts at x = a * 75 and pass r lands at x = r * 25. For
        // example, r 4 has s 2 and a 1, so its column starts at 100.
        int s = 1;
        int a = 0;
        for (int r = 0; r < bx; ++r) {

            switch (s) {
                default:
                    break;
                case 1:
                    // Coordinates are top-left corners because of TOP | LEFT. The first column of
                    // a group fills only its two lower 25-pixel rows, at y 25 and 50, so bg stays
                    // visible above them.
                    g.drawImage(im[3], a * 75, 25, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[6], a * 75, 50, Graphics.TOP | Graphics.LEFT);
                    s = 2;
                    break;
                case 2:
                    // The second column's top sprite sits 7 pixels right of the column edge, at y
                    // 5.
                    g.drawImage(im[1], 25 + 7 + a * 75, 5, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[4], 25 + a * 75, 25, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[7], 25 + a * 75, 50, Graphics.TOP | Graphics.LEFT);
                    s = 3;
                    break;
                case 3:
                    // The third column's top sprite starts at y 33. When the column count is not a
                    // multiple of three, the strip ends partway through a group.
                    g.drawImage(im[2], 25 + 25 + a * 75, 30 + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(im[5], 25 + 25 + a * 75, 50, Graphics.TOP | Graphics.LEFT);
                    s = 1;
                    // a advances only after the third column, so all three columns of a group use
                    // the same base x.
                    a++;
                    break;
            }
        }
        return strip;
    }
}
