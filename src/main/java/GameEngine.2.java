import java.util.Random;

public final class GameEngine {

    public static Random          random              = new Random();
    public static boolean           soundEnabled        = false;

    public static boolean           gameOver            = false,
                                    finished            = false;

    public static int             digitCount,
                                  bonusPoints2,
                                  currentValue;

    public static byte              gameMode,
                                    bonusType,
                                    activeSlot,
                                    choice3,
                                    cardCount;

    public static long[]       timers;

    // indices
    public static byte[]          playerOrder;

    // variables de estados ( mostrada o no )
    public static boolean[]       cardRevealed;

    // dos filas de dos casillas con los indices de las cartas, -1 si la casilla esta vacia
    public static byte[][]        slotTable;
    private static byte[]           cardOrder;
    private static byte firstSide;

    // sprites de cada carta, uno por variante
    private static AnimatedSprite[][] animations = new AnimatedSprite[ 4 ][ 5 ];
    public static Actor[] cardArray = new Actor[ 4 ];

    // para controlar cuanto tardan en repetir la animacion
    private static long[]         delays            = new long[ 4 ];

    public static int[][]      gridData;
    public static int bannerX,
            bannerY,
            bannerW;

    private static final void hideCard( byte slotIndex ) { cardRevealed[slotIndex] = false;

        // In mode 2, hiding a card also hides every revealed card in the same slotTable row.
        if( gameMode == 2 )
            for( int i=0; i<cardCount; i++)
                if( findSlotRow(slotIndex) == findSlotRow((byte) i) && cardRevealed[ i ] )
                    cardRevealed[ i ] = false;

    }

    // reparte al azar los indices de las cartas entre las dos filas de slotTable
    private static final void assignSlotTable() {
        // Clearing to -1 marks every slot empty, so findSlotRow returns -1 for a card that was not
        // placed.
        for ( int i = 0; i < 2; i++ )
            for ( int j = 0; j < 2; j++ )
                slotTable[ i ][ j ] = -1;

        int index0 = 0,
                index1 = 0,
                of = 0;

        for ( byte i = 0; i < cardCount; i++ ) {
            // The remainder can be negative, so abs maps it to 0 or 1. A card drawn for a full row
            // goes to the other row, so up to four cards fill both rows two each.
            byte row = (byte) GameCanvas.abs( random.nextInt() % 2 );

            if ( row == 0 )
                if ( index0 < 2 )
                    slotTable[ row ][ index0++ ] = i;
                else slotTable[ 1 ][ index1++ ] = i;
            else if ( index1 < 2 )
                slotTable[ row ][ index1++ ] = i;
            else slotTable[ 0 ][ index0++ ] = i;
        }
    } // assignSlotTable()

    // si encuentra al indice devuelve su fila, si no, devuelve -1
    private static final int findSlotRow( byte enemyIndex ) {

        for ( int i = 0, j=0; i < 2; ) {
            for( ; j<2; j++ )
                if ( enemyIndex == slotTable[ i ][ j ] )
                    return i;

            j = 0;
            i++;
        }

        return -1;

    } // findSlotRow()

    // si no encuentra siguiente mostrada devuelve el mismo ( para el caso que sea el ultimo )
    private static final byte nextRevealed( byte from ) {
        int i;
        for( i=0; i<cardCount && cardOrder[ i ] != from; i++ );

        // The search starts just after from and wraps to 0, so from itself is checked last and is
        // returned when no other card is revealed.
        do {
            i++;
            if( i == cardCount )
                i = 0;

            if( cardRevealed[ cardOrder[ i ] ] )
                return cardOrder[ i ];
        } while( i<cardCount );

        return -1;
    } // nextRevealed()

    public static final byte indexOfCard( Actor card ) {
        byte index;
        // This returns 4 when the card is not in cardArray.
        for( index=0; index<4 && cardArray[ index ] != card; index++ );

        return index;
    }

    public static final byte findPlayerSlot( Actor card ) {
        byte index = indexOfCard( card );
        int slot = -1;

        // If several positions hold the index, the last one wins.
        for( int i=0; i<cardCount; i++ )
            if( playerOrder[ i ] == index ) slot = i;

        return (byte) slot;
    }

    private static final int pickUnusedValue() {
        byte[] pool = { 0, 10, 25, 50 };

        // This scans from the top, so it returns the largest of 50, 25, 10 and 0 that no timer
        // holds, or -1 when all are taken.
        for( int i=pool.length; --i >= 0; ) {
            boolean used = false;

            for( int j=0; j<cardCount; j++ ) {
                if( timers[ j ] == pool[ i ] )
                    used = true;
            }

            if( !used )
                return pool[ i ];
        }

        return -1;
    }

    private static final void playSelected() {
        if( gameMode == 3 ) return;

        // && binds tighter than ||, so each mode is paired with its own timer count.
        if( gameMode == 2 && countTimers() == 2 || gameMode == 0 && countTimers() == 1 )
            hideCard( activeSlot );
        else showBanner( 46, -1 );
    }

    private static final void advanceTurn() {
        if( gameMode == 3 ) return;

        if( gameMode == 0 ) {
            if( countTimers() == 1 ) {
                byte partnerId = partnerSlot( activeSlot );
                int playedIndex = -1,
                        partnerIndex = -1;

                for( int i=0; i<cardCount; i++ ) {
                    if( cardOrder[ i ] == activeSlot    ) playedIndex   = i;
                    else
                    if( cardOrder[ i ] == partnerId     ) partnerIndex  = i;
                }

                // A partner that does not appear in cardOrder stays at -1 and is hidden as well.
                if( partnerIndex < playedIndex )
                    hideCard( partnerId );
            }

            if( countTimers() >= 1 ) showSlotBanner( activeSlot, -1 );
            return;
        }

        if( gameMode == 2 ) {
            if( choice3 != firstSide ) {
                hideCard( slotTable[ firstSide ][ 0 ] );
                return;
            }

            showBanner( 50, -1 );
        }

    } // advanceTurn

    private static final int pickBonusPoints() {
        final byte[] pool = { 0, 10, 25, 50 };

        for( int i=0; i<pool.length; i++ ) {
            boolean used = false;

            // A value is offered only when cardCount >= 4 - i. With 2 cards, 0 and 10 are skipped,
            // giving 25 if no timer holds it, else 50.
            if( cardCount >= 4 - i ) {
                for( int j=0; j<cardCount; j++ )
                    if( timers[ j ] == pool[ i ] )
                        used = true;

                if( !used ) return pool[ i ];
            }
        }

        return -1;
    }

    public static final void addAllCards() {
        for( int i=0; i<cardCount; i++ )
            addItem( cardArray[ playerOrder[ i ] ] );
    }

    public static final void prepareAnimation( byte slotTable, int variant ) {
        // If any sprite or actor is missing, nothing changes.
        if( animations == null || animations[ slotTable ][ variant ] == null || cardArray[ slotTable ] == null ) return;

        cardArray[ slotTable ].sprite = animations[ slotTable ][ variant ];
        Actor.setVariant( cardArray[ slotTable ], variant );

        int frame = 0;
        if( variant == 4 ) frame   = 10;
        else
        if( variant == 3 ) frame   = 6 + slotTable;
        else               frame   = 2 + slotTable;

        cardArray[ slotTable ].sprite.setFrame( frame );
    }

    public static final void createAnimations( byte slotTable, byte[] animIds ) {
        int frame = 0;

        for( int i=0; i<animIds.length; i++ ) {
            if( animations[ slotTable ][ animIds[ i ] ] == null ) {
                animations[ slotTable ][ animIds[ i ] ] = Actor.obtainSprite( 2, 512 + slotTable, animIds[ i ] );

                // The frame is picked by position in animIds, not by the id value. Position 4 uses
                // frame 10, position 3 uses 6 + slot, and the rest use 2 + slot.
                if( i == 4 ) frame = 10;
                else
                if( i == 3 ) frame = 6 + slotTable;
                else         frame = 2 + slotTable;

                animations[ slotTable ][ animIds[ i ] ].setFrame( frame );

                // The first listed animation is left stopped, and the others are started.
                if( i != 0 )
                    animations[ slotTable ][ animIds[ i ] ].start();
            }
        }
    }

    private static final void updateTimers( long time ) {
        if( cardArray == null )
            return;

        for( byte i=0; i<cardArray.length; i++ )
            if( cardArray[ i ] != null ) {
                // Only cards in variant 0 replay their idle animation on a timer, and every card
                // still gets update.
                if( cardArray[ i ].variant == 0 ) {
                    delays[ i ] -= time;

                    if( delays[ i ] <= 0 ) {
                        cardArray[ i ].sprite.setStopAtEnd( false );
                        cardArray[ i ].sprite.play();
                        // Masking clears the sign bit so the remainder is non-negative. The next
                        // idle replay comes after 3000 to 6000 time units.
                        delays[ i ] = 3000 + ( random.nextInt() & 0x7FFFFFFF ) % 3001;
                    }
                }

                cardArray[ i ].update( time );
            }
    }

    public static final void releaseAnimations( byte slotTable, byte[] animIds ) {
        for( int i=0; i<animIds.length; i++ ) {
            if( animations != null && animations[ slotTable ] != null && animations[ slotTable ][ animIds[ i ] ] != null )
                animations[ slotTable ][ animIds[ i ] ] = copyAnimation( animations[ slotTable ][ animIds[ i ] ] );
        }
    }

    private static final void showSlotBanner( int index, int xCenter ) {
        showBanner( 21 + playerOrder[ index ], xCenter );
    }

    private static final void showSlotBannerAlt( int index, int xCenter ) {
        showBanner( 25 + playerOrder[ index ], xCenter );
    }
}
