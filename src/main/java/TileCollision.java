/**
 * Resolves collisions between an actor's bounding box and a grid of 20-pixel tiles. The y axis
 * grows upward: a box's top is its largest y, and its bottom row is top − height + 1. findPath
 * walks sample points across the box in the direction being checked, and maps each point to a tile
 * cell and its kind. Depending on the kind, it tests overlap with rectRelation and pushes the
 * actor out with adjustPosition, or lifts it onto a slope with trySlide. It returns 1000 + kind
 * for the first tile that collides, or 3000 if none does.
 */
public final class TileCollision
{
	/**
	 * Scratch vertex buffers shared by every call: rectRelation fills A and B, and trySlide fills
	 * C. Each method refills its buffers before reading them, so their contents only last until
	 * the next call. In the layout read here, even indexes are x and odd are y: 0 and 2 are the x
	 * bounds, 1 and 3 the upper y, and 5 and 7 the lower y.
	 */
	private static int SCRATCH_A[] = new int[8];
	private static int SCRATCH_B[] = new int[8];
	private static int SCRATCH_C[] = new int[8];
	/**
	 * Maps a tile value to its kind; each entry equals its index. A grid value above 20 would
	 * index past the table and throw.
	 */
	private static final byte TILE_KINDS[] =
	{
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16,
		17,
		18,
		19,
		20,
	};
	
	/**
	 * Scans the tiles under the actor's box for one direction (1, 2, 4 or 8) and reacts to the
	 * first colliding tile. The actor may be moved as a side effect. The return value is 1000 +
	 * kind, or 3000 when nothing collides. Any other direction keeps the default two rows and the
	 * starting corner.
	 */
	public static int findPath( Actor input, Input mapData, byte checkDirection, boolean slopeTempFlagUnused )
	{
		// Retrieve the input's bounds, that's the collision area we need to check for.
		Actor.
		getBounds
		(
			input,
			input.bounds
		);

		int inputLeft = input.bounds[0],
			inputTop = input.bounds[1],
			inputWidth = input.bounds[2],
			inputHeight = input.bounds[3];
		byte currentDirection = checkDirection;
		// columnLeft and columnTop are the current sample point; they advance 20 pixels per step
		// and are clamped at the far edge of the box.
		int gridStartX = 0,
			gridStartY = 0,
			gridValues = 0,
			gridWidth = 2,
			gridHeight = 2,
			columnLeft = input.bounds[0],
			columnTop = input.bounds[1],
			row;
		// The grid is indexed [x / 20][y / 20], and the map's pixel size bounds which points are
		// looked up.
		short mapGrid[][] = Input.getTileGrid( mapData );
		int mapWidth = Input.getPixelWidth( mapData ),
			mapHeight = Input.getPixelHeight( mapData );

		switch ( checkDirection )
		{
			case 1:
				// Number of 20-pixel cells, rounded up: a width of 30 gives 30/20 + 1 = 2.
				gridWidth = inputWidth / 20 + ( inputWidth % 20 != 0 ? 1 : 0 );
				columnLeft = inputLeft;
				columnTop = inputTop;
				gridHeight = inputHeight / 20 + ( inputHeight % 20 != 0 ? 1 : 0 );
			break;
			case 2:
				gridWidth = inputWidth / 20 + ( inputWidth % 20 != 0 ? 1 : 0 );
				columnLeft = inputLeft;
				// Direction 2 starts from the box's bottom row and scans upward.
				columnTop = inputTop - inputHeight + 1;
				gridHeight = inputHeight / 20 + ( inputHeight % 20 != 0 ? 1 : 0 );
			break;
			case 8:
				// For horizontal checks, rows and columns swap, so each row runs down one vertical
				// edge.
				gridWidth = inputHeight / 20 + ( inputHeight % 20 != 0 ? 1 : 0 );
				columnLeft = inputLeft + inputWidth - 1;
				columnTop = inputTop;
				gridHeight = inputWidth / 20 + ( inputWidth % 20 != 0 ? 1 : 0 );
			break;
			case 4:
				gridWidth = inputHeight / 20 + ( inputHeight % 20 != 0 ? 1 : 0 );
				columnLeft = inputLeft;
				columnTop = inputTop;
				gridHeight = inputWidth / 20 + ( inputWidth % 20 != 0 ? 1 : 0 );
			break;
		}

		for ( row = 0; row < gridHeight; ++row )
		{
			int column;

			// Inclusive bound, so gridWidth + 1 points are sampled; with the clamp, the last one
			// lands on the far edge (left 10, width 30: x = 10, 30, 40).
			for ( column = 0; column <= gridWidth; ++column )
			{
				// Snaps the point to its cell; tileBottom is the cell's highest y. For y = 45, 45
				// + (20 − 5 − 1) = 59, in the cell 40..59.
				int tileLeft = columnLeft - columnLeft % 20,
					tileBottom = columnTop + ( 20 - columnTop % 20 - 1 ),
					tileValue,
					tileKind;

				// If the collision point is outside of the map's range, just skip collision test.
				if ( tileLeft >= 0 && tileLeft < mapWidth
					&& tileBottom >= 0 && tileBottom < mapHeight )
				{
					tileValue = mapGrid[ tileLeft / 20 ][ tileBottom / 20 ];
					// Negative values hold no tile.
					if ( tileValue >= 0 )
					{
						// Retrieve the current tile's properties.
						tileKind = TILE_KINDS[ tileValue ];

						// Kinds without a case here never collide.
						switch ( tileKind )
						{
							// Kinds 5, 6 and 7 only collide for some directions.
							case 0:
							case 5:
							case 6:
							case 7:
								// Kind 0 blocks every direction, kind 5 blocks only 4 and 8, kind
								// 6 only 8, and kind 7 only 4; any of them also needs real overlap
								// (1000), since merely touching is not enough.
								if
								(
									( tileKind == 0
										|| ( tileKind == 5
												&& ( checkDirection == 4
														|| checkDirection == 8 ) )
										|| ( tileKind == 6
												&& checkDirection == 8 )
										|| ( tileKind == 7
												&& checkDirection == 4 ) )
									&& rectRelation
									(
										inputLeft,
										inputTop,
										inputWidth,
										inputHeight,
										tileLeft,
										tileBottom,
										20,
										20,
										checkDirection
									) == 1000
								)
								{
									if ( null != input )
									{
										adjustPosition
										(
											input,
											inputLeft,
											inputTop,
											inputWidth,
											inputHeight,
											tileLeft,
											tileBottom,
											20,
											20,
											checkDirection
										);
									}
									// The first hit ends the scan, so later tiles in the walk are
									// never tested in the same call.
									return 1000 + tileKind;
								}
							break;

							// Floors at 45°.
							case 1:
								// The slope passes its cell's lowest row as its base, and trySlide
								// moves the actor itself, so no adjustPosition is needed.
								if
								(
									trySlide
									(
										input,
										inputLeft,
										inputTop,
										inputWidth,
										inputHeight,
										tileLeft,
										tileBottom - 20 + 1,
										1000, // 45°
										1000, // fixed point precision
										20, // width
										0, // height (not used)
										checkDirection
									)
								)
								{
									return 1000 + tileKind;
								}
							break;
							// Floor slopes.
							case 2:
								if
								(
									trySlide
									(
										input,
										inputLeft,
										inputTop,
										inputWidth,
										inputHeight,
										tileLeft,
										tileBottom + 1,
										-1000, // -45°
										1000, // fixed point precision
										20, // width
										0, // height (not used)
										checkDirection
									)
								)
								{
									return 1000 + tileKind;
								}
							break;

							// Only tested against the input's bottom row.
							case 3:
								// Only for downward checks, and skipped when the actor has kind 0
								// with animIds[0] 50. The actor's bottom row is tested against a
								// one-pixel strip below the cell; overlapping or touching from
								// above (anything under 3000) counts.
								if
								(
									checkDirection == 2
									&& ( input.kind != 0
											|| input.animIds[ 0 ] != 50 )
									&& rectRelation
									(
										inputLeft,
										inputTop - inputHeight + 1,
										inputWidth,
										1,
										tileLeft,
										tileBottom - 20 - 1,
										20,
										1,
										2
									) < 3000
								)
								{
									if ( null != input )
									{
										adjustPosition
										(
											input,
											inputLeft,
											inputTop - inputHeight + 1,
											inputWidth,
											1,
											tileLeft,
											tileBottom - 20 - 1,
											20,
											1,
											checkDirection
										);
									}
									return 1000 + tileKind;
								}
							break;

							// Only tested against the input's top row.
							case 4:
								// Only for upward checks: the actor's top row against the cell's
								// top row. Because axis 2 is passed, it also accepts the case
								// where that row sits one pixel above the tile's row.
								if
								(
									checkDirection == 1
									&& rectRelation
									(
										inputLeft,
										inputTop,
										inputWidth,
										1,
										tileLeft,
										tileBottom,
										20,
										1,
										2
									) < 3000
								)
								{
									if ( null != input )
									{
										adjustPosition
										(
											input,
											inputLeft,
											inputTop,
											inputWidth,
											1,
											tileLeft,
											tileBottom,
											20,
											1,
											checkDirection
										);
									}
									return 1000 + tileKind;
								}
							break;

							// Full-cell solids that block every direction on overlap.
							case 8:
							case 9:
							case 10:
							case 17:
								// Check the intersection between the input's hit-area and the tile's bounds.
								if
								(
									rectRelation
									(
										inputLeft,
										inputTop,
										inputWidth,
										inputHeight,
										tileLeft,
										tileBottom,
										20,
										20,
										checkDirection
									) == 1000
								)
								{
									if ( null != input )
									{
										adjustPosition
										(
											input,
											inputLeft,
											inputTop,
											inputWidth,
											inputHeight,
											tileLeft,
											tileBottom,
											20,
											20,
											checkDirection
										);
									}
									return 1000 + tileKind;
								}
							break;
						}
					}
				}

				// Move on to the next tile of this row.
				switch ( currentDirection )
				{
					// Horizontal checks move down the edge column by column, stopping at the box's
					// lower bound.
					case 4:
					case 8:
						columnTop -= 20;
						if ( columnTop < inputTop - inputHeight )
						{
							columnTop = inputTop - inputHeight;
						}
					break;

					case 1:
					case 2:
						columnLeft += 20;
						if ( columnLeft > inputLeft + inputWidth )
						{
							columnLeft = inputLeft + inputWidth;
						}
					break;
				}
			}

			// Move on to the next row.
			switch ( currentDirection )
			{
				// After a row, vertical checks step one cell (20 pixels) down (1) or up (2) and
				// restart from the left edge.
				case 1:
					columnTop -= 20;
					if ( columnTop < inputTop - inputHeight )
					{
						columnTop = inputTop - inputHeight;
					}
					columnLeft = inputLeft;
				break;

				case 2:
					columnTop += 20;
					if ( columnTop > inputTop + inputHeight )
					{
						columnTop = inputTop + inputHeight;
					}
					columnLeft = inputLeft;
				break;

				case 3:
					columnLeft += 20;
					if ( columnLeft > inputLeft + inputWidth )
					{
						columnLeft = inputLeft + inputWidth;
					}
					columnTop = inputTop;
				break;

				// Horizontal checks restart at the top and step one cell left, bounded by
				// inputLeft − inputWidth.
				case 4:
				case 8:
					columnTop = inputTop;
					columnLeft -= 20;
					if ( columnLeft < inputLeft - inputWidth )
					{
						columnLeft = inputLeft - inputWidth;
					}
				break;
			}
		}

		// No collision at all.
		return 3000;
	}
	/**
	 * Classifies two rectangles: 1000 if they overlap, 2000 if they only touch on the side named
	 * by axis, and 3000 otherwise, including when either one has both width and height zero.
	 */
	public static final int rectRelation( int left1, int top1, int width1, int height1, int left2, int top2, int width2, int height2, int axis )
	{
		// Get the corner points of both rectangles.
		DrawUtils.
		fillRectVertices
		(
			SCRATCH_A,
			left1,
			top1,
			width1,
			height1
		);
		DrawUtils.
		fillRectVertices
		(
			SCRATCH_B,
			left2,
			top2,
			width2,
			height2
		);
		if ( ( width1 == 0 && height1 == 0 )
			|| ( width2 == 0 && height2 == 0 ) )
		{
			return 3000;
		}

		// Check if any of the rects' corners intersects the other rect.
		for ( int i = 0; i < 4; ++i )
		{
			// First rectangle in second's bounds.
			if ( SCRATCH_A[ i << 1 ] >= SCRATCH_B[ 0 ]
					&& SCRATCH_A[ i << 1 ] <= SCRATCH_B[ 2 ]
				&& SCRATCH_A[ ( i << 1 ) + 1 ] <= SCRATCH_B[ 3 ]
					&& SCRATCH_A[ ( i << 1 ) + 1 ] >= SCRATCH_B[ 5 ] )
			{
				// A corner of the first rectangle lies inside the second one, edges included.
				return 1000;
			}
			// Second rectangle in first's bounds.
			else if ( SCRATCH_B[ i << 1 ] >= SCRATCH_A[ 0 ]
					&& SCRATCH_B[ i << 1 ] <= SCRATCH_A[ 2 ]
				&& SCRATCH_B[ ( i << 1 ) + 1 ] <= SCRATCH_A[ 3 ]
					&& SCRATCH_B[ ( i << 1 ) + 1 ] >= SCRATCH_A[ 5 ] )
			{
				return 1000;
			}
		}

		// Check if one rect is completely overlapping the other one.
		if
		(
			SCRATCH_B[ 0 ] >= SCRATCH_A[ 0 ]
			&& SCRATCH_B[ 2 ] <= SCRATCH_A[ 2 ]
			&& SCRATCH_B[ 1 ] >= SCRATCH_A[ 3 ]
			&& SCRATCH_B[ 7 ] <= SCRATCH_A[ 5 ]
		)
		{
			// Catches the crossing case: the second rectangle is narrower but taller than the
			// first, so neither has a corner inside the other.
			return 1000;
		}
		else if
		(
			SCRATCH_A[ 0 ] >= SCRATCH_B[ 0 ]
			&& SCRATCH_A[ 2 ] <= SCRATCH_B[ 2 ]
			&& SCRATCH_A[ 1 ] >= SCRATCH_B[ 3 ]
			&& SCRATCH_A[ 7 ] <= SCRATCH_B[ 5 ]
		)
		{
			return 1000;
		}

		// Check if the rects touch on the side given by the axis.
		switch ( axis )
		{
			// Touches going up: the first rectangle's top is one below the second's bottom, and
			// their x ranges overlap.
			case 1:
				if
				(
					SCRATCH_A[ 1 ] == SCRATCH_B[ 5 ] - 1
					&&
					(
						(
							( SCRATCH_A[ 0 ] >= SCRATCH_B[ 0 ] && SCRATCH_A[ 0 ] <= SCRATCH_B[ 2 ] )
								|| ( SCRATCH_A[ 2 ] >= SCRATCH_B[ 0 ] && SCRATCH_A[ 2 ] <= SCRATCH_B[ 2 ] )
								|| ( SCRATCH_B[ 0 ] >= SCRATCH_A[ 0 ] && SCRATCH_B[ 0 ] <= SCRATCH_A[ 2 ] )
								|| ( SCRATCH_B[ 2 ] >= SCRATCH_A[ 0 ] && SCRATCH_B[ 2 ] <= SCRATCH_A[ 2 ] )
						)
					)
				)
				{
					return 2000;
				}
			break;
			// Touches going down: the first rectangle's bottom row is one above the second's top.
			case 2:
				if
				(
					SCRATCH_A[ 5 ] == SCRATCH_B[ 1 ] + 1
					&&
					(
						(
							( SCRATCH_A[ 0 ] >= SCRATCH_B[ 0 ] && SCRATCH_A[ 0 ] <= SCRATCH_B[ 2 ] )
								|| ( SCRATCH_A[ 2 ] >= SCRATCH_B[ 0 ] && SCRATCH_A[ 2 ] <= SCRATCH_B[ 2 ] )
								|| ( SCRATCH_B[ 0 ] >= SCRATCH_A[ 0 ] && SCRATCH_B[ 0 ] <= SCRATCH_A[ 2 ] )
								|| ( SCRATCH_B[ 2 ] >= SCRATCH_A[ 0 ] && SCRATCH_B[ 2 ] <= SCRATCH_A[ 2 ] )
						)
					)
				)
				{
					return 2000;
				}
			break;
			// Touches going left: the second rectangle ends one column before the first starts.
			case 4:
				if
				(
					SCRATCH_A[ 0 ] == SCRATCH_B[ 2 ] + 1
					&&
					(
						(
							( SCRATCH_A[ 1 ] <= SCRATCH_B[ 1 ] && SCRATCH_A[ 1 ] >= SCRATCH_B[ 7 ] )
								|| ( SCRATCH_A[ 7 ] <= SCRATCH_B[ 1 ] && SCRATCH_A[ 7 ] >= SCRATCH_B[ 7 ] )
								|| ( SCRATCH_B[ 1 ] <= SCRATCH_A[ 1 ] && SCRATCH_B[ 1 ] >= SCRATCH_A[ 7 ] )
								|| ( SCRATCH_B[ 7 ] <= SCRATCH_A[ 1 ] && SCRATCH_B[ 7 ] >= SCRATCH_A[ 7 ] )
						)
					)
				)
				{
					return 2000;
				}
			break;
			// Touches going right: the first rectangle ends one column before the second starts.
			case 8:
				if
				(
					SCRATCH_A[ 2 ] == SCRATCH_B[ 0 ] - 1
					&&
					(
						(
							( SCRATCH_B[ 1 ] <= SCRATCH_A[ 1 ] && SCRATCH_B[ 1 ] >= SCRATCH_A[ 7 ] )
								|| ( SCRATCH_B[ 7 ] <= SCRATCH_A[ 1 ] && SCRATCH_B[ 7 ] >= SCRATCH_A[ 7 ] )
								|| ( SCRATCH_A[ 1 ] <= SCRATCH_B[ 1 ] && SCRATCH_A[ 1 ] >= SCRATCH_B[ 7 ] )
								|| ( SCRATCH_A[ 7 ] <= SCRATCH_B[ 1 ] && SCRATCH_A[ 7 ] >= SCRATCH_B[ 7 ] )
						)
					)
				)
				{
					return 2000;
				}
			break;
		}

		return 3000;
	}
	/**
	 * Pushes the actor out of a tile along axis, using moveY for 1 and 2 and moveX for 4 and 8.
	 */
	private static void adjustPosition( Actor input, int inputLeft, int inputTop, int inputWidth, int inputHeight, int tileLeft, int tileTop, int tileWidth, int tileHeight, int axis )
	{
		switch ( axis )
		{
			// Sets the top to tileTop − tileHeight, just below the tile: tileTop 59, inputTop 45
			// gives −(45 − 39) = −6.
			case 1:
				Actor.moveY
				(
					input,
					-( inputTop -
						( tileTop
						- tileHeight ) )
				);
			break;
			// tileHeight % 20 adds one more pixel for one-pixel strips. For tileTop 59, inputTop
			// 70 and height 20, the move is 59 − 50 + 0 + 1 = 10.
			case 2:
				Actor.moveY
				(
					input,
					tileTop
						- ( inputTop - inputHeight ) + ( tileHeight % 20 )
						+ 1
				);
			break;
			// Places the left edge at tileLeft + 20, using a fixed cell width: tileLeft 40,
			// inputLeft 55 moves by +5.
			case 4:
				Actor.moveX
				(
					input,
					tileLeft + 20 - inputLeft
				);
			break;
			// Brings left + width back to tileLeft: left 30, width 15, tileLeft 40 moves by −5.
			case 8:
				Actor.moveX
				(
					input,
					-( inputLeft + inputWidth - tileLeft )
				);
				break;
		}
	}
	/**
	 * Lifts the actor onto a 45° slope whose steepness is given in thousandths (±1000 means one
	 * pixel of rise per pixel). It returns true and changes input.y when the relevant bottom
	 * corner is on or below the surface. The result is exact only when the slope divides 1000
	 * evenly, because of integer division.
	 */
	private static boolean trySlide( Actor input, int inputLeft, int inputTop, int inputWidth, int inputHeight, int tileLeft, int tileTop, int slope, int unitScale, int width, int height, int axis )
	{
		// Get the corner points of the input's rectangle.
		DrawUtils.
		fillRectVertices
		(
			SCRATCH_C,
			inputLeft,
			inputTop,
			inputWidth,
			inputHeight
		);
		// A zero axis falls back to the input's path mode.
		if ( axis == 0 )
		{
			axis = input.moveFlags;
		}
		// Rising slopes test vertex 2, and falling slopes test vertex 3.
		if ( slope > 0 )
		{
			switch ( axis )
			{
				// The surface at x is tileTop + (x − tileLeft). With tileTop 40, x − tileLeft = 5
				// and corner y 43: 43 ≤ 47, so y moves by 45 − 43 + 2 = 4.
				case 2:
					// Corner point within the tile's columns.
					if ( SCRATCH_C[ 4 ] < tileLeft + 20
						&& SCRATCH_C[ 4 ] >= tileLeft )
					{
						// Corner point is on or under the slope.
						if
						(
							SCRATCH_C[ 5 ]
								<= tileTop
									+ 2
									+ ( SCRATCH_C[ 4 ] - tileLeft )
										* 1000 / slope
						)
						{
							if ( null != input )
							{
								input.y
									+=
										( tileTop
										+ ( ( SCRATCH_C[ 4 ] - tileLeft )
											* 1000 / slope ) )
											- SCRATCH_C[ 5 ] + 2;
							}
							return true;
						}
					}
					// The slope's highest point lies inside the input's rectangle.
					else if
					(
						DrawUtils.pointInRect
						(
							tileLeft + 20 - 1,
							tileTop + 20000 / slope,
							SCRATCH_C
						)
					)
					{
						if ( null != input )
						{
							input.y
								+=
									( tileTop
									+ 20000 / slope )
									- SCRATCH_C[ 5 ] + 1;
						}
						return true;
					}
				break;

				// Moving right: if the corner is past the surface's x at its height, the actor is
				// lifted onto the surface. With tileTop 40, corner y 45 and x tileLeft + 8: the
				// threshold is tileLeft + 6, so the lift is 48 − 45 = 3.
				case 8:
					if ( SCRATCH_C[ 4 ]
							>= tileLeft
								+ 1
								+ ( ( SCRATCH_C[ 5 ] - tileTop )
									* slope / 1000 ) )
					{
						if ( null != input )
						{
							input.y
								+= ( tileTop
									+ ( ( SCRATCH_C[ 4 ] - tileLeft )
										* 1000 / slope ) )
									- SCRATCH_C[ 5 ];
						}
						return true;
					}
				break;
			}
		}
		else if ( slope < 0 )
		{
			switch ( axis )
			{
				// Falling surface: tileTop − (x − tileLeft), checked only strictly inside the
				// cell's columns.
				case 2:
					// Corner point within the tile's columns.
					if ( SCRATCH_C[ 6 ] < tileLeft + 20
						&& SCRATCH_C[ 6 ] > tileLeft )
					{
						// Corner point is on or under the slope.
						if
						(
							SCRATCH_C[ 7 ]
								<= tileTop
									+ 2
									// Calculate the slope distance
									// from that corner.
									- ( ( SCRATCH_C[ 6 ] - tileLeft )
										* 1000 / -slope )
						)
						{
							if ( null != input )
							{
								input.y
									+=
										( tileTop - SCRATCH_C[ 7 ] )
											- ( ( SCRATCH_C[ 6 ] - tileLeft )
												* 1000 / -slope ) + 2;
							}
							return true;
						}
					}
					// The slope's highest point lies inside the input's rectangle.
					else if ( DrawUtils.pointInRect( tileLeft, tileTop, SCRATCH_C ) )
					{
						if ( null != input )
						{
							input.y
								+= ( tileTop - SCRATCH_C[ 5 ] ) + 1;
						}
						return true;
					}
				break;

				// Moving left: with tileTop 60 and corner y 55 the threshold is tileLeft + 5, and
				// a corner at tileLeft + 3 lifts by 5 − 3 = 2.
				case 4:
					if
					(
						SCRATCH_C[ 6 ]
							<= tileLeft
								+ ( ( tileTop - SCRATCH_C[ 7 ] )
									* -slope / 1000 )
					)
					{
						if ( null != input )
						{
							input.y
								+=
									( tileTop - SCRATCH_C[ 7 ] )
										- ( ( SCRATCH_C[ 6 ] - tileLeft )
											* -1000 / slope );
						}
						return true;
					}
				break;
			}
		}

		return false;
	}
}
