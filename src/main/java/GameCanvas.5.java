import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	final byte firstFixedCode;
	final byte secondFixedCode;
	final byte thirdFixedCode;
	final byte fourthFixedCode;
	final byte fifthFixedCode;
	byte gameMode;
	byte actionState;
	byte actionOfA;
	int baseX;
	int curX;
	int[][] cellTable;
	byte[][][] frameTable;
	byte activeSlot;
	byte activeIdx;
	int charIndex;
	int counterValue;
	int enemyHealth;
	int extraValue;
	int playerEnergy;
	int animSpeed;
	int combo;
	boolean airborne;
	boolean enemyFacesRight;
	int comboStep;
	boolean paused;
	boolean flag;
	boolean enemyMoveReady;
	boolean enemyAttackReady;
	boolean blockedB2;
	boolean blockedA2;
	boolean isDead;
	boolean isMuted;
	int actionTimer;
	int battleTick;
	int attackPower;
	int cooldown;
	boolean canBuy;
	boolean hitB;
	boolean guardMode;
	int auxValue;
	int[][] intGrid;
	byte[][] byteGrid;
	Image firstImage;
	Image secondImage;
	Random random;
	int aggression;
	int spawnDelay;
	byte auxByte;

	// AI: chọn action tiếp theo (idle được phép random chọn)
	void decideNextAction() {
		// The AI only chooses when no action is running. Move requests and clears leave the state
		// at 0, so it chooses again on the next call.
		if (this.actionState != (byte) 0)
			return;
		this.hitB = false;
		// nextInt() % 100 lies in -99..99, so after abs the roll is 0..99. Every value except 0 is
		// reached from both signs.
		int number = Math.abs(this.random.nextInt() % 100);
		// Modes 0 and 20 use the distance-based table; every other mode uses
		// selectDefensiveAction.
		if (gameMode != 0 && gameMode != 20) {
			this.selectDefensiveAction(number);
		} else {
			this.selectActionByRoll(number);
		}
		// Runs after every choice, so the active fighter returns to y 168 even when nothing was
		// started.
		setPosY(activeIdx, 168);
	}

	// Chọn hành động theo khoảng cách tới đối thủ và năng lượng
	void selectActionByRoll(int roll) {
		// Three distance bands on |baseX - curX|: under 35, 35 to 89, and 90 or more. Inside each
		// band, animSpeed of 1 or more swaps in a table with special or heavy attacks.
		if (Math.abs(baseX - curX) < 35) {
			if (animSpeed < 1) {
				// Thresholds are cumulative. Each branch adds its width to spawnDelay, and the
				// roll (0..99) falls into the first band it is below. With aggression 2 the bands
				// here end at 26, 52, 65 and 73, so 27 rolls clear the move requests. Widths grow
				// with aggression, and once the sum reaches 100 the later bands can never be hit.
				// For example, aggression 8 gives 50 + 50 here.
				this.spawnDelay = this.aggression * 4 + 18;
				if (roll < this.spawnDelay) {
					this.startComboStep();
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.requestMoveLeft();
					} else {
						this.spawnDelay += this.aggression * 2 + 9;
						if (roll < this.spawnDelay) {
							this.startGuard(2);
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.startGuard(0);
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				this.spawnDelay = this.aggression * 4 + 18;
				if (roll < this.spawnDelay) {
					this.startComboStep();
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.chooseSpecialAttack();
					} else {
						this.clearMoveRequests();
					}
				}
			}
		} else {
			if (Math.abs(baseX - curX) < 90) {
				if (animSpeed < 1) {
					this.spawnDelay = this.aggression * 3 + 11;
					if (roll < this.spawnDelay) {
						this.startGuard(1);
					} else {
						this.spawnDelay += this.aggression * 4 + 18;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 3 + 11;
							if (roll < this.spawnDelay) {
								this.startComboStep();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				} else {
					this.spawnDelay = this.aggression * 5 + 25;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 5 + 25;
						if (roll < this.spawnDelay) {
							this.chooseSpecialAttack();
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.startGuard(2);
							} else {
								this.spawnDelay += this.aggression * 1 + 2;
								if (roll < this.spawnDelay) {
									this.requestMoveLeft();
								} else {
									this.clearMoveRequests();
								}
							}
						}
					}
				}
			} else {
				if (animSpeed < 1) {
					this.spawnDelay = this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 4 + 18;
						if (roll < this.spawnDelay) {
							this.startComboStep();
						} else {
							this.spawnDelay += this.aggression * 2 + 9;
							if (roll < this.spawnDelay) {
								this.requestMoveLeft();
							} else {
								this.spawnDelay += this.aggression * 2 + 9;
								if (roll < this.spawnDelay) {
									this.startGuard(1);
								} else {
									this.clearMoveRequests();
								}
							}
						}
					}
				} else {
					this.spawnDelay = this.aggression * 5 + 25;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 5 + 25;
						if (roll < this.spawnDelay) {
							this.startHeavyStrike();
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.startGuard(1);
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			}
		}
	}

	// Chọn hành động khi gameMode khác 0 và 20
	void selectDefensiveAction(int roll) {
		// Uses the same cumulative bands as selectActionByRoll. isActive(activeSlot) picks the
		// outer branch, then guardMode, then actionOfA == 3 choose the table.
		if (isActive(activeSlot)) {
			if (guardMode) {
				this.spawnDelay = this.aggression * 4 + 18;
				if (roll < this.spawnDelay) {
					if (activeIdx != 4) {
						this.startGuard(0);
					} else {
						this.requestMoveLeft();
					}
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						if (activeIdx != 4) {
							this.startGuard(1);
						} else {
							this.requestMoveLeft();
						}
					} else {
						this.spawnDelay += this.aggression * 4 + 18;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.requestMoveRight();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				if (actionOfA == 3) {
					this.spawnDelay = this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.startComboStep();
					} else {
						this.spawnDelay += this.aggression * 3 + 11;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.startGuard(1);
							} else {
								this.spawnDelay += this.aggression * 2 + 4;
								if (roll < this.spawnDelay) {
									this.startGuard(2);
								} else {
									this.spawnDelay += this.aggression * 1 + 2;
									if (roll < this.spawnDelay) {
										this.chooseSpecialAttack();
									} else {
										this.clearMoveRequests();
									}
								}
							}
						}
					}
				} else {
					// This table opens with a 5a+30 band, the widest first band here; at
					// aggression 2 it takes 40 of 100 rolls.
					this.spawnDelay = this.aggression * 5 + 30;
					if (roll < this.spawnDelay) {
						this.requestMoveLeft();
					} else {
						this.spawnDelay += this.aggression * 1 + 2;
						if (roll < this.spawnDelay) {
							this.startGuard(1);
						} else {
							this.spawnDelay += this.aggression * 1 + 2;
							if (roll < this.spawnDelay) {
								this.startGuard(0);
							} else {
								this.spawnDelay += this.aggression * 1 + 2;
								if (roll < this.spawnDelay) {
									this.startGuard(2);
								} else {
									this.spawnDelay += this.aggression * 2 + 4;
									if (roll < this.spawnDelay) {
										this.startComboStep();
									} else {
										this.spawnDelay += this.aggression * 2 + 4;
										if (roll < this.spawnDelay) {
											this.chooseSpecialAttack();
										} else {
											this.clearMoveRequests();
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			// && binds tighter than ||, so this reads (airborne && flag) || (!airborne && paused
			// && distance < 35).
			if (airborne && flag || !airborne && paused
					&& Math.abs(baseX - curX) < 35) {
				this.spawnDelay = this.aggression * 6 + 32;
				if (roll < this.spawnDelay) {
					// A roll in this band only starts something when animSpeed is above 2.
					// activeIdx 6 or 4 rushes, 3 does nothing, and any other index leaps. At
					// animSpeed 2 or below it turns into a move request instead.
					if (animSpeed > 2) {
						if (activeIdx == 6 || activeIdx == 4) {
							this.startRush();
						} else if (activeIdx != 3) {
							this.startLeap();
						}
					} else {
						this.requestMoveLeft();
					}
				} else {
					this.spawnDelay += this.aggression * 2 + 4;
					if (roll < this.spawnDelay) {
						this.requestMoveRight();
					} else {
						this.spawnDelay += this.aggression * 2 + 4;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.startComboStep();
							} else {
								this.clearMoveRequests();
							}
						}
					}
				}
			} else {
				this.spawnDelay = this.aggression * 3 + 11;
				if (roll < this.spawnDelay) {
					this.startComboStep();
				} else {
					this.spawnDelay += this.aggression * 4 + 18;
					if (roll < this.spawnDelay) {
						this.chooseSpecialAttack();
					} else {
						this.spawnDelay += this.aggression * 2 + 4;
						if (roll < this.spawnDelay) {
							this.requestMoveLeft();
						} else {
							this.spawnDelay += this.aggression * 2 + 4;
							if (roll < this.spawnDelay) {
								this.requestMoveRight();
							} else {
								this.spawnDelay += this.aggression * 1 + 2;
								if (roll < this.spawnDelay) {
									this.startGuard(1);
								} else {
									this.spawnDelay += this.aggression * 1 + 2;
									if (roll < this.spawnDelay) {
										this.startGuard(2);
									} else {
										this.spawnDelay += this.aggression * 1 + 2;
										if (roll < this.spawnDelay) {
											this.startGuard(0);
										} else {
											this.clearMoveRequests();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// startComboStep: normal attack chosen by comboStep, gains energy
	void startComboStep() {
		// Each normal attack adds 1 to combo, which the heavy, rush, leap and ultimate starts
		// spend. A comboStep outside 0..2 leaves actionState at 0, so only the timer and combo
		// change.
		this.actionTimer = 0;
		this.combo++;
		switch (this.comboStep) {
		case 0:
			this.actionState = (byte) 2;
			break;
		case 1:
			this.actionState = (byte) 3;
			break;
		case 2:
			this.actionState = (byte) 4;
			break;
		}
	}

	// chooseSpecialAttack: picks a special attack from the energy level
	void chooseSpecialAttack() {
		int number = Math.abs(this.random.nextInt() % 100);
		// startUltimate also needs animSpeed above 2 and enemyHealth at most 40. So with animSpeed
		// exactly 2 and low health, this call starts nothing.
		if (this.enemyHealth <= 30 && this.animSpeed >= 2) {
			this.startUltimate();
		} else if (this.animSpeed >= 2) {
			if (number < 33) {
				this.startLeap();
			} else if (number < 66) {
				this.startRush();
			} else {
				this.startHeavyStrike();
			}
		} else if (this.animSpeed == 2) {
			if (number < 50) {
				this.startRush();
			} else {
				this.startHeavyStrike();
			}
		} else {
			this.startHeavyStrike();
		}
	}

	// startHeavyStrike: costs 10 energy
	void startHeavyStrike() {
		// The gate is on animSpeed, not combo: heavy needs above 0, rush and leap above 1. combo
		// is not checked and may drop below zero, but it is only lowered when the action starts.
		if (this.animSpeed > 0) {
			this.actionState = (byte) 5;
			this.combo -= 10;
			this.actionTimer = 0;
		}
	}

	// startRush: costs 20 energy
	void startRush() {
		if (this.animSpeed > 1) {
			this.actionState = (byte) 6;
			this.combo -= 20;
			this.actionTimer = 0;
		}
	}

	// startLeap: costs 20 energy
	void startLeap() {
		if (this.animSpeed > 1) {
			this.actionState = (byte) 7;
			this.combo -= 20;
			this.actionTimer = 0;
		}
	}

	// startUltimate: costs 30 energy, only at low health
	void startUltimate() {
		if (this.animSpeed > 2 && this.enemyHealth <= 40) {
			this.actionState = (byte) 8;
			this.combo -= 30;
			this.actionTimer = 0;
		}
	}

	void requestMoveRight() {
		// Right and left are relative to facing. The same request sets the opposite flag when
		// enemyFacesRight flips.
		if (this.enemyFacesRight) {
			this.enemyMoveReady = true;
		} else {
			this.enemyAttackReady = true;
		}
	}

	void requestMoveLeft() {
		if (this.enemyFacesRight) {
			this.enemyAttackReady = true;
		} else {
			this.enemyMoveReady = true;
		}
	}

	/**
	 * This is the fallback band of every table, so any move requested earlier is dropped.
	 */
	void clearMoveRequests() {
		this.enemyAttackReady = false;
		this.enemyMoveReady = false;
	}

	/**
	 * Always enters state 1 with charIndex 32. Types 1 and 2 set isDead or isMuted, mirrored by
	 * facing; type 0 sets neither. These are the flags isStunned and isBlocked report for a slot
	 * other than activeSlot.
	 */
	void startGuard(int type) {
		this.actionState = (byte) 1;
		this.actionTimer = 0;
		this.hitB = false;
		this.charIndex = 32;
		switch (type) {
		case 1:
			if (this.enemyFacesRight) {
				this.isDead = true;
				break;
			}
			this.isMuted = true;
			break;
		case 2:
			if (this.enemyFacesRight) {
				this.isMuted = true;
				break;
			}
			this.isDead = true;
			break;
		}
	}

	// updateFighter: di chuyển ±5 theo cờ và đổi khung hình
	void updateFighter(byte index) {
		// Clears tile count, bounds and the pending flag before moving. Cooldown is reset for the
		// active slot and attackPower for any other slot.
		this.updateFacing();
		this.setTileCount(index, 0);
		this.clearBounds(index);
		this.resetPending(index);
		if (index == this.activeSlot) {
			this.cooldown = 0;
		} else {
			this.attackPower = 0;
		}
		switch (index) {
		case 0:
			// hitFlag moves 5 left and takes precedence over moveFlag. With neither flag, the idle
			// frame toggles only when battleTick is 0.
			if (this.hitFlagOf((byte) 0)) {
				this.addPos((byte) 0, -5);
				if (this.getValue((byte) 0) == 0) {
					this.setValueA((byte) 0, 2);
				} else {
					this.setValueA((byte) 0, 0);
				}
			} else if (this.moveFlagOf((byte) 0)) {
				this.addPos((byte) 0, 5);
				if (this.getValue((byte) 0) == 0) {
					this.setValueA((byte) 0, 2);
				} else {
					this.setValueA((byte) 0, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 0) == 0) {
					this.setValueA((byte) 0, 1);
				} else {
					this.setValueA((byte) 0, 0);
				}
			}
			break;
		case 1:
			if (this.hitFlagOf((byte) 1)) {
				this.addPos((byte) 1, -5);
				if (this.getValue((byte) 1) == 0) {
					// Index 1 walks through three frames: 0, 8, 2 when moving left and 0, 2, 8
					// when moving right.
					this.setValueA((byte) 1, 8);
				} else if (this.getValue((byte) 1) == 8) {
					this.setValueA((byte) 1, 2);
				} else {
					this.setValueA((byte) 1, 0);
				}
			} else if (this.moveFlagOf((byte) 1)) {
				this.addPos((byte) 1, 5);
				if (this.getValue((byte) 1) == 0) {
					this.setValueA((byte) 1, 2);
				} else if (this.getValue((byte) 1) == 2) {
					this.setValueA((byte) 1, 8);
				} else {
					this.setValueA((byte) 1, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 1) == 0) {
					this.setValueA((byte) 1, 1);
				} else {
					this.setValueA((byte) 1, 0);
				}
			}
			break;
		case 2:
			if (this.hitFlagOf((byte) 2)) {
				this.addPos((byte) 2, -5);
				if (this.getValue((byte) 2) == 0) {
					this.setValueA((byte) 2, 2);
				} else {
					this.setValueA((byte) 2, 0);
				}
			} else if (this.moveFlagOf((byte) 2)) {
				this.addPos((byte) 2, 5);
				if (this.getValue((byte) 2) == 0) {
					this.setValueA((byte) 2, 2);
				} else {
					this.setValueA((byte) 2, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 2) == 0) {
					this.setValueA((byte) 2, 1);
				} else {
					this.setValueA((byte) 2, 0);
				}
			}
			break;
		case 3:
			if (this.hitFlagOf((byte) 3)) {
				this.addPos((byte) 3, -5);
				if (this.getValue((byte) 3) == 0) {
					this.setValueA((byte) 3, 2);
				} else {
					this.setValueA((byte) 3, 0);
				}
			} else if (this.moveFlagOf((byte) 3)) {
				this.addPos((byte) 3, 5);
				if (this.getValue((byte) 3) == 0) {
					this.setValueA((byte) 3, 2);
				} else {
					this.setValueA((byte) 3, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 3) == 0) {
					this.setValueA((byte) 3, 1);
				} else {
					this.setValueA((byte) 3, 0);
				}
			}
			break;
		case 4:
			if (this.hitFlagOf((byte) 4)) {
				this.addPos((byte) 4, -5);
				if (this.getValue((byte) 4) == 0) {
					// Index 4 cycles 0, 2, 3 when moving left and 0, 3, 2 when moving right.
					this.setValueA((byte) 4, 2);
				} else if (this.getValue((byte) 4) == 2) {
					this.setValueA((byte) 4, 3);
				} else {
					this.setValueA((byte) 4, 0);
				}
			} else if (this.moveFlagOf((byte) 4)) {
				this.addPos((byte) 4, 5);
				if (this.getValue((byte) 4) == 0) {
					this.setValueA((byte) 4, 3);
				} else if (this.getValue((byte) 4) == 3) {
					this.setValueA((byte) 4, 2);
				} else {
					this.setValueA((byte) 4, 0);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 4) == 0) {
					this.setValueA((byte) 4, 1);
				} else {
					this.setValueA((byte) 4, 0);
				}
			}
			break;
		case 5:
			if (this.hitFlagOf((byte) 5)) {
				this.addPos((byte) 5, -5);
			} else if (this.moveFlagOf((byte) 5)) {
				this.addPos((byte) 5, 5);
			}
			// Index 5 also bobs between y 168 and 167 together with its frame, on any move or idle
			// tick.
			if (this.battleTick == 0
					|| this.hitFlagOf((byte) 5)
					|| this.moveFlagOf((byte) 5)) {
				if (this.getValue((byte) 5) == 0) {
					this.setValueA((byte) 5, 1);
					this.setPosY((byte) 5, 168);
				} else {
					this.setValueA((byte) 5, 0);
					this.setPosY((byte) 5, 167);
				}
			}
			break;
		case 6:
			if (this.hitFlagOf((byte) 6) || this.moveFlagOf((byte) 6)) {
				if (this.hitFlagOf((byte) 6)) {
					this.addPos((byte) 6, -5);
				} else if (this.moveFlagOf((byte) 6)) {
					this.addPos((byte) 6, 5);
				}
				if (this.getValue((byte) 6) == 0) {
					this.setValueA((byte) 6, 1);
					this.setPosY((byte) 6, 169);
				} else {
					this.setValueA((byte) 6, 0);
					this.setPosY((byte) 6, 168);
				}
			} else if (this.battleTick == 0) {
				if (this.getValue((byte) 6) == 0) {
					this.setValueA((byte) 6, 1);
					this.setPosY((byte) 6, 169);
				} else {
					this.setValueA((byte) 6, 0);
					this.setPosY((byte) 6, 168);
				}
			}
			break;
		}
		// Indexes 5 and 6 set their own y above; all others are pinned to 168.
		if (index != 5 && index != 6) {
			this.setPosY(index, 168);
		}
		// Only frames 0 to 2 go through applyFrame. Frames 3 and 8 set above are stored but not
		// applied here.
		if (this.getValue(index) < 3) {
			this.applyFrame(index, this.getValue(index));
		}
	}

	/**
	 * These helpers are keyed by slot. The active slot uses blockedA2, blockedB2, canBuy,
	 * playerEnergy and cooldown. Every other slot shares isMuted, isDead, hitB, combo and
	 * attackPower.
	 */
	boolean isBlocked(byte slotIdx) {
		if (this.activeSlot == slotIdx) {
			return this.blockedA2;
		}
		return this.isMuted;
	}

	boolean isStunned(byte slotIdx) {
		if (this.activeSlot == slotIdx) {
			return this.blockedB2;
		}
		return this.isDead;
	}

	void clearBlockAndStun(byte slot) {
		if (this.activeSlot == slot) {
			this.blockedA2 = false;
			this.blockedB2 = false;
		} else {
			this.isMuted = false;
			this.isDead = false;
		}
	}

	boolean isGrounded(byte slot) {
		// updateFacing runs as a side effect before the flag is read.
		this.updateFacing();
		if (this.activeSlot == slot) {
			return this.canBuy;
		}
		return this.hitB;
	}

	void resetPending(byte slot) {
		if (this.activeSlot == slot) {
			this.canBuy = false;
		} else {
			this.hitB = false;
		}
	}

	void addScore(byte slot, int amount) {
		if (this.activeSlot == slot) {
			this.playerEnergy += amount;
		} else {
			this.combo += amount;
		}
	}

	/**
	 * Mirrors by isSlotFlag: the amount is added when the flag is set and subtracted otherwise.
	 * For example, 18 from position 100 gives 118 or 82.
	 */
	int offsetX(byte slot, int amount) {
		if (this.isSlotFlag(slot)) {
			return this.getCurPos(slot) + amount;
		}
		return this.getCurPos(slot) - amount;
	}

	int offsetY(byte slot, int amount) {
		if (this.isSlotFlag(slot)) {
			return this.getTarget(slot) + amount;
		}
		return this.getTarget(slot) - amount;
	}

	// updateMovement: per-character attack step and hitbox
	void updateMovement(byte index) {
		// This is checked before incStep, so the bonus of 3 is paid once, on the tick entered at
		// step 5.
		if (this.getStep(index) == 5) {
			this.addScore(index, 3);
		}
		switch (index) {
		case 0:
			// Blocked pushes 9 left and stunned pushes 9 right every tick. Both apply if both are
			// set.
			if (this.isBlocked((byte) 0)) {
				this.addPos((byte) 0, -9);
			}
			if (this.isStunned((byte) 0)) {
				this.addPos((byte) 0, 9);
			}
			// The move runs nine ticks. After the increment, steps 1 to 4 show frame 3, and steps
			// 5 to 9 show frame 7 with an active hitbox. The tick entered at step 9 resets the
			// slot and clears block and stun.
			if (this.getStep((byte) 0) < 9) {
				this.addRow((byte) 0, -this
						.getRowDelta((byte) 0));
				this.addTally((byte) 0, -8);
				this.incStep((byte) 0);
				if (this.getStep((byte) 0) < 5) {
					this.setValueA((byte) 0, 3);
				} else {
					this.setValueA((byte) 0, 7);
					if (!this.isGrounded((byte) 0)) {
						this.updateCamera();
					}
					this.setGridRow((byte) 0, 0, 17, this
							.isSlotFlag((byte) 0) ? this
							.getCurPos((byte) 0) + 18 : this
							.getCurPos((byte) 0) - 18,
							this.getRowOffset((byte) 0, -32));
					this.setBoxBounds((byte) 0, 0, 38, -20, 0);
					this.setDirAndSpeed((byte) 0, (byte) 0, 6);
				}
			} else {
				this.resetAll((byte) 0);
				this.clearBlockAndStun((byte) 0);
			}
			break;
		case 1:
			if (this.isBlocked((byte) 1)) {
				this.addPos((byte) 1, -9);
			}
			if (this.isStunned((byte) 1)) {
				this.addPos((byte) 1, 9);
			}
			if (this.getStep((byte) 1) < 9) {
				this.addRow((byte) 1, -this
						.getRowDelta((byte) 1));
				this.addTally((byte) 1, -8);
				this.incStep((byte) 1);
				if (this.getStep((byte) 1) < 5) {
					this.setValueA((byte) 1, 3);
				} else {
					if (!this.isGrounded((byte) 1)) {
						this.updateCamera();
					}
					this.setBoxBounds((byte) 1, 10, 33, -50, 0);
					this.setDirAndSpeed((byte) 1, (byte) 0, 6);
					this.setValueA((byte) 1, 7);
				}
			} else {
				this.resetAll((byte) 1);
				this.clearBlockAndStun((byte) 1);
			}
			break;
		case 2:
			if (this.isBlocked((byte) 2)) {
				this.addPos((byte) 2, -9);
			}
			if (this.isStunned((byte) 2)) {
				this.addPos((byte) 2, 9);
			}
			if (this.getStep((byte) 2) < 9) {
				this.addRow((byte) 2, -this
						.getRowDelta((byte) 2));
				this.addTally((byte) 2, -8);
				this.incStep((byte) 2);
				if (this.getStep((byte) 2) < 5) {
					this.setValueA((byte) 2, 3);
				} else {
					this.setValueA((byte) 2, 7);
					if (!this.isGrounded((byte) 2)) {
						this.updateCamera();
					}
					this.setDirAndSpeed((byte) 2, (byte) 0, 6);
					this.setTileCount((byte) 2, 1);
					// The hitbox alternates on step parity: even steps use a small box 20 ahead,
					// odd steps a larger one 28 ahead.
					if (this.getStep((byte) 2) % 2 == 0) {
						this.setGridCell((byte) 2, 0, 0, 8);
						this.setGridCell((byte) 2, 0, 2, this.getRowOffset(
								(byte) 2, -7));
						this.setGridCell((byte) 2, 0, 1, this
								.isSlotFlag((byte) 2) ? this
								.getCurPos((byte) 2) + 20 : this
								.getCurPos((byte) 2) - 20);
						this.setBounds((byte) 2, 0, -11, 11, -13, 13);
					} else {
						this.setGridCell((byte) 2, 0, 0, 23);
						this.setGridCell((byte) 2, 0, 2, this.getRowOffset(
								(byte) 2, -15));
						this.setGridCell((byte) 2, 0, 1, this
								.isSlotFlag((byte) 2) ? this
								.getCurPos((byte) 2) + 28 : this
								.getCurPos((byte) 2) - 28);
						this.setBounds((byte) 2, 0, -14, 14, -13, 13);
					}
				}
			} else {
				this.resetAll((byte) 2);
				this.clearBlockAndStun((byte) 2);
			}
			break;
		case 3:
			if (this.isBlocked((byte) 3)) {
				this.addPos((byte) 3, -9);
			}
			if (this.isStunned((byte) 3)) {
				this.addPos((byte) 3, 9);
			}
			if (this.getStep((byte) 3) < 9) {
				this.addRow((byte) 3, -this
						.getRowDelta((byte) 3));
				this.addTally((byte) 3, -8);
				this.incStep((byte) 3);
				if (this.getStep((byte) 3) < 5) {
					this.setValueA((byte) 3, 3);
				} else {
					this.setValueA((byte) 3, 7);
					if (!this.isGrounded((byte) 3)) {
						this.updateCamera();
					}
					this.setDirAndSpeed((byte) 3, (byte) 0, 8);
					this.setBoxBounds((byte) 3, 10, 33, -30, -5);
				}
			} else {
				this.resetAll((byte) 3);
				this.clearBlockAndStun((byte) 3);
			}
			break;
		case 4:
			// Index 4 has no timed move here; it only resets its phase.
			this.setPhase((byte) 4, (byte) 0);
			break;
		case 5:
			if (this.isBlocked((byte) 5)) {
				this.addPos((byte) 5, -9);
			}
			if (this.isStunned((byte) 5)) {
				this.addPos((byte) 5, 9);
			}
			if (this.getStep((byte) 5) < 9) {
				this.addRow((byte) 5, -this
						.getRowDelta((byte) 5));
				this.addTally((byte) 5, -8);
				this.incStep((byte) 5);
				if (this.getStep((byte) 5) < 5) {
					this.setValueA((byte) 5, 3);
				} else {
					this.setValueA((byte) 5, 7);
					if (!this.isGrounded((byte) 5)) {
						this.updateCamera();
					}
					this.setBoxBounds((byte) 5, 0, 51, -50, 0);
					this.setDirAndSpeed((byte) 5, (byte) 0, 8);
				}
			} else {
				this.resetAll((byte) 5);
				this.clearBlockAndStun((byte) 5);
			}
			break;
		case 6:
			if (this.isBlocked((byte) 6)) {
				this.addPos((byte) 6, -9);
			}
			if (this.isStunned((byte) 6)) {
				this.addPos((byte) 6, 9);
			}
			if (this.getStep((byte) 6) < 9) {
				this.addRow((byte) 6, -this
						.getRowDelta((byte) 6));
				this.addTally((byte) 6, -8);
				this.incStep((byte) 6);
				if (this.getStep((byte) 6) < 5) {
					this.setValueA((byte) 6, 3);
				} else {
					if (!this.isGrounded((byte) 6)) {
						this.updateCamera();
					}
					this.setBoxBounds((byte) 6, 10, 29, -30, 0);
					this.setDirAndSpeed((byte) 6, (byte) 0, 6);
					this.setValueA((byte) 6, 7);
				}
			} else {
				this.resetAll((byte) 6);
				this.clearBlockAndStun((byte) 6);
			}
			break;
		}
	}

	// spawnHitboxes: per-character attack parameters
	void spawnHitboxes(byte index) {
		// Pays one point per attack on its first tick, since runTimedStep moves the step past 0.
		if (this.getStep(index) == 0) {
			this.addScore(index, 1);
		}
		switch (index) {
		case 0:
			this.setGridRow((byte) 0, 0, 14, this.isSlotFlag((byte) 0) ? this
					.getCurPos((byte) 0) + 33 : this.getCurPos((byte) 0) - 33,
					this.getRowOffset((byte) 0, -42));
			this.runTimedStep((byte) 0, 10, 9, 4, 9, 43, -54, -30, 0, 1);
			break;
		case 1:
			this.runTimedStep((byte) 1, 9, 23, 2, 20, 74, -44, -30, 0, 1);
			break;
		case 2:
			this.runTimedStep((byte) 2, 11, 10, 2, 17, 47, -48, -24, 0, 1);
			break;
		case 3:
			this.setGridRow((byte) 3, 0, 9, this.isSlotFlag((byte) 3) ? this
					.getCurPos((byte) 3) + 34 : this.getCurPos((byte) 3) - 34,
					this.getRowOffset((byte) 3, -40));
			this.runTimedStep((byte) 3, 8, 11, 4, 10, 50, -55, -10, 0, 1);
			break;
		case 4:
			this.setGridRow((byte) 4, 0, 10, this.isSlotFlag((byte) 4) ? this
					.getCurPos((byte) 4) + 37 : this.getCurPos((byte) 4) - 37,
					this.getRowOffset((byte) 4, -31));
			this.runTimedStep((byte) 4, 8, 11, 2, 15, 62, -40, -25, 0, 1);
			break;
		case 5:
			this.setGridRow((byte) 5, 0, 9, this.isSlotFlag((byte) 5) ? this
					.getCurPos((byte) 5) + 20 : this.getCurPos((byte) 5) - 20,
					this.getRowOffset((byte) 5, -31));
			this.runTimedStep((byte) 5, 8, 14, 4, 10, 53, -45, -29, 0, 1);
			break;
		case 6:
			this.runTimedStep((byte) 6, 2, 13, 2, 10, 32, -45, -25, 0, 1);
			break;
		}
	}

	// runTimedStep: two-step attack; sets up on step 0, resets afterwards
	void runTimedStep(byte index, int animLen, int frameDur, int steps,
			int sub2, int mHalfW, int mOffY, int mHeight, int startStep,
			int endStep) {
		// Steps 0 and 1 are live and step 2 ends the attack, so each attack lasts two ticks plus
		// the reset tick. Setup happens only on step 0. The grounded check runs on both live
		// ticks, so setScore and handleHit can fire twice.
		if (this.getStep(index) < 2) {
			if (this.getStep(index) == 0) {
				this.setValueA(index, animLen);
				this.setTarget(index, frameDur, -frameDur);
				this.setDirAndSpeed(index, (byte) 0, steps);
				this.setBoxBounds(index, sub2, mHalfW, mOffY, mHeight);
			}
			if (this.isGrounded(index)) {
				this.setScore(index, endStep);
				this.handleHit(index);
			}
			this.setSlotUsed(index);
			this.incStep(index);
		} else {
			// The calls in spawnHitboxes pass startStep 0 and endStep 1, so here the shift is
			// zero.
			this.addPosition(index, startStep, -startStep);
			this.resetAll(index);
		}
	}
}
