/*
 * Assigns an embedding level to each UTF-16 unit of a text buffer, in the manner of a
 * bidirectional layout pass. process drives the work: classify tags each unit with a CharMap kind
 * and gathers the kinds seen into stateBits. resolveLevels then walks the push and pop kinds to
 * give each unit a level and decides whether the text is even-only, odd-only or mixed. For mixed
 * text, resolveRun and applyFinalRules adjust levels run by run. countRuns and getRunBounds read
 * the stored levels, so they give meaningful answers only after process has run on non-empty text.
 */
package unnamed;

public final class ScreenLayout {

    /**
     * Starting previous value in countRuns; isMarkerByte separately tests whether the low byte is
     * 254 or 255.
     */
    public static int markerByteBase = 254;

    /**
     * Highest level resolveLevels will push to, and also the size of its level stack.
     */
    public static int sentinelValue = 61;

    /**
     * Bit OR-ed into a level to mark an override run. process skips resolveRun for such runs,
     * applyFinalRules strips the bit, and level comparisons mask it off with ~reverseFlag.
     */
    public static int reverseFlag = 128;

    /**
     * Results of computeState. None makes the whole text take an even base level, odd makes it
     * take an odd base level, and only mixed keeps per-character levels.
     */
    public static int stateNone = 0;

    public static int stateOdd = 1;

    public static int stateMixed = 2;

    /**
     * Local copies of the CharMap kinds; every mask below shifts 1 left by these values, so each
     * kind acts as a bit position.
     */
    public static final short kindStart = CharMap.KIND_START;

    public static final short kindEnd = CharMap.KIND_END;

    public static final short kindDigit = CharMap.KIND_DIGIT;

    public static final short kindSpace = CharMap.KIND_SPACE;

    public static final short kindSymbol = CharMap.KIND_SYMBOL;

    public static final short kindMinus = CharMap.KIND_MINUS;

    public static final short kindPlus = CharMap.KIND_PLUS;

    public static final short kindOpenBracket = CharMap.KIND_OPEN_BRACKET;

    public static final short kindCloseBracket = CharMap.KIND_CLOSE_BRACKET;

    public static final short kindComma = CharMap.KIND_COMMA;

    public static final short kindPeriod = CharMap.KIND_PERIOD;

    public static final short kindLetter = CharMap.KIND_LETTER;

    public static final short kindNumberSign = CharMap.KIND_NUMBER_SIGN;

    public static final short kindRight = CharMap.KIND_RIGHT;

    public static final short kindSlash = CharMap.KIND_SLASH;

    public static final short kindColon = CharMap.KIND_COLON;

    public static final short kindQuote = CharMap.KIND_QUOTE;

    public static final short kindMark = CharMap.KIND_MARK;

    public static final short kindEscape = CharMap.KIND_ESCAPE;

    /**
     * Kinds that computeState treats as even-direction content; together with odd content they
     * make the text mixed.
     */
    public static final int startClassMask = 1 << kindStart | 1 << kindDigit | 1 << kindMinus | 1 << kindLetter | 1 << kindNumberSign;

    /**
     * Kinds whose presence makes computeState report odd or mixed.
     */
    public static final int endClassMask = 1 << kindEnd | 1 << kindRight | 1 << kindSlash | 1 << kindColon;

    /**
     * Push kinds that open an even level; letterMask covers the even pushes, punctMask the odd
     * ones, and bracketMask the pushes that also set reverseFlag.
     */
    public static final int letterMask = 1 << kindLetter | 1 << kindNumberSign;

    public static final int punctMask = 1 << kindSlash | 1 << kindColon;

    public static final int bracketMask = 1 << kindNumberSign | 1 << kindColon;

    /**
     * All push kinds plus kindQuote; resolveLevels runs its stack walk only when one of these
     * occurs.
     */
    public static final int digitMask = letterMask | punctMask | 1 << kindQuote;

    /**
     * Kinds that resolveRun steps over and that applyFinalRules gives the level of the unit after
     * them: kindEscape plus every stack kind.
     */
    public static final int skipMask = 1 << kindEscape | digitMask;

    /**
     * Separator kinds. applyFinalRules resets them to the base level, and kindOpenBracket also
     * clears the stack in resolveLevels.
     */
    public static final int lowerMask = 1 << kindOpenBracket | 1 << kindCloseBracket;

    /**
     * Kinds that take the base level when they trail the text or come just before a separator.
     */
    public static final int groupMask = lowerMask | 1 << kindComma | skipMask;

    /**
     * Kinds resolveRun treats as neutral; their level is decided by the strong kinds on both sides
     * of them.
     */
    public static final int openMask = 1 << kindPeriod | groupMask;

    /**
     * Kinds that a kindSymbol span absorbs before resolveRun looks at what follows the span.
     */
    public static final int nonDigitMask = 1 << kindSymbol | 1 << kindMark | skipMask;

    public static final int closeMask = 1 << kindPlus | 1 << kindSpace | 1 << kindSymbol | openMask;

    /**
     * If any of these kinds occurs, the base-direction bit from pairMasksA is added, so
     * computeState also weighs the base direction.
     */
    public static final int escapeMask = 1 << kindMark | closeMask;

    /**
     * Each table is indexed by level parity (0 even, 1 odd): A gives the base-direction bit, B the
     * bit for an embedding level, and C the bit for an override level.
     */
    public static long[] pairMasksA = {1 << kindStart, 1 << kindEnd};

    public static long[] pairMasksB = {1 << kindLetter, 1 << kindSlash};

    public static long[] pairMasksC = {1 << kindNumberSign, 1 << kindColon};

    /**
     * Bitmask of character class states present in the text.
     * Built up during the classification pass.
     */
    private long stateBits;

    /**
     * Flags from level resolution; 2 is set when the embedding level changes.
     */
    private long touchedBits;

    /**
     * Length of the text being processed (character count).
     */
    private int length;

    /**
     * Base embedding level (0 = LTR, 1 = RTL).
     */
    private int baseLevel;

    /**
     * Current resolution state: none, odd-only, or mixed.
     */
    private int currentState;

    /**
     * Per-character class kinds after Unicode classification.
     */
    private int[] classes;

    /**
     * Per-character embedding levels after resolution.
     */
    private int[] levels;

    /**
     * Character count used in level resolution.
     */
    private int count;

    /**
     * Processes a text buffer and assigns embedding levels to each character.
     * Always returns true.
     */
    public final boolean process(StringBuffer buffer, int initialLevel) {
        int len;
        int adjustedLevel;
        int resolvedState;

        len = buffer.length();

        // Empty text leaves every field from the previous call untouched.
        if (len <= 0) {
            return true;
        }

        this.length = len;
        this.baseLevel = initialLevel;
        this.currentState = stateNone;
        this.stateBits = 0;
        this.touchedBits = 0;
        // count starts at the full length and is cleared to 0 below for single-direction text,
        // which makes countRuns and getRunBounds report one run.
        this.levels = new int[len];
        this.count = len;

        if (len == 0) {
            if (this.isMarkerByte(initialLevel)) {
                this.baseLevel = this.baseLevel & 1;
            }
            if ((initialLevel & 1) != 0) {
                this.stateBits = 1 << kindEnd;
                this.currentState = stateOdd;
            } else {
                this.stateBits = 1 << kindStart;
                this.currentState = stateNone;
            }
        }

        // classify may replace baseLevel when the caller passed a marker byte, so level resolution
        // has to come after it.
        this.classify(buffer);

        resolvedState = this.resolveLevels();

        // Even-only text rounds baseLevel up to even, e.g. 1 becomes 2 and 2 stays 2.
        if (resolvedState == stateNone) {
            adjustedLevel = this.baseLevel;
            adjustedLevel = (adjustedLevel + 1) & ~1;
            this.baseLevel = adjustedLevel;
            this.count = 0;
        } else if (resolvedState == stateOdd) {
            // Odd-only text forces baseLevel odd, e.g. 2 becomes 3.
            this.baseLevel = this.baseLevel | 1;
            this.count = 0;
        } else {
            // touchedBits bit 2 means some unit sits at a level other than the base, so the text
            // is split into runs of equal level.
            if ((this.touchedBits & 2) != 0) {
                int runEnd = 0;
                int runStart;
                int runLevel;
                int nextLevel = this.levels[0];
                int sosDir;
                int eosDir;

                // The start direction of the first run is the parity of the higher of baseLevel
                // and the first level.
                if (this.baseLevel < nextLevel) {
                    eosDir = this.parityOf(nextLevel);
                } else {
                    eosDir = this.parityOf(this.baseLevel);
                }
                // Each pass reuses the previous end direction as the start direction and extends
                // runEnd over equal levels. The end direction is the parity of the higher of this
                // level and the next one, with baseLevel standing after the last run and the flag
                // ignored. Example: levels 0,0,1 with base 0 give run [0,2) from direction 0 to 1,
                // then run [2,3) from 1 to 1.
                do {
                    sosDir = eosDir;
                    runStart = runEnd;
                    runLevel = nextLevel;
                    do {
                        runEnd++;
                    } while (runEnd < this.length && this.levels[runEnd] == runLevel);
                    if (runEnd < this.length) {
                        nextLevel = this.levels[runEnd];
                    } else {
                        nextLevel = this.baseLevel;
                    }
                    if ((runLevel & ~reverseFlag) < (nextLevel & ~reverseFlag)) {
                        eosDir = this.parityOf(nextLevel);
                    } else {
                        eosDir = this.parityOf(runLevel);
                    }
                    // runs carrying the reverse flag keep their levels
                    if ((runLevel & reverseFlag) == 0) {
                        this.resolveRun(runStart, runEnd, sosDir, eosDir);
                    }
                } while (runEnd < this.length);
            } else {
                // When every unit sits at one level, the whole text is one run bounded by the base
                // direction at both ends.
                int dir1 = this.parityOf(this.baseLevel);
                int dir2 = this.parityOf(this.baseLevel);
                this.resolveRun(0, this.length, dir1, dir2);
            }
            // Runs after all run resolution, so its trailing and separator resets override the
            // resolved levels.
            this.applyFinalRules();
        }

        // Stored state tells countRuns and getRunBounds whether per-unit levels exist.
        this.currentState = resolvedState;
        return true;
    }

    /**
     * Returns number of directional runs in the text.
     */
    public final int countRuns() {
        int runs;
        int n;
        int prev;
        int i;

        // Single-direction text is one run, and a cleared count also yields 1.
        if (this.currentState != stateMixed) {
            return 1;
        }

        n = this.count;

        if (n == 0) {
            return 1;
        }

        runs = 0;
        prev = markerByteBase;

        // Counts level changes. prev starts at markerByteBase, so levels[0] opens the first run
        // unless it equals 254. Example: levels 0,0,1,1,0 give 3.
        for (i = 0; i < n; i++) {
            if (this.levels[i] != prev) {
                runs++;
                prev = this.levels[i];
            }
        }

        return runs;
    }

    /**
     * Gets run boundary and level. Returns true if index valid.
     */
    public final boolean getRunBounds(int index, int[] bounds) {
        int len;
        int level;
        int end;
        int i;

        len = this.length;

        // An index outside the text returns false and leaves bounds unchanged.
        if (index < 0 || len <= index) {
            return false;
        }

        // Single-level text is one run that ends at the text length and sits at baseLevel.
        if (this.currentState != stateMixed || index >= this.count) {
            bounds[0] = len;
            bounds[1] = this.baseLevel;
            return true;
        }

        // Scans forward from index, which need not be a run start; bounds[0] is the exclusive end.
        // Example: levels 0,0,1,1,0 with index 1 give {2, 0}.
        level = this.levels[index];
        end = this.count;
        i = index + 1;

        while (i < end) {
            if (level != this.levels[i]) {
                break;
            }
            i++;
        }

        bounds[0] = i;
        bounds[1] = level;
        return true;
    }

    /**
     * Classifies each character into directional classes.
     */
    private void classify(StringBuffer buffer) {
        int len;
        int i;
        int cp;
        char cLo;
        char cHi;

        len = buffer.length();
        this.classes = new int[len];
        i = 0;

        // A marker byte as the base level asks for auto-detection. The first kindStart sets level
        // 0 and the first kindEnd or kindRight sets 1; with neither, the marker's low bit is kept
        // (254 gives 0, 255 gives 1). The loop below resumes at i, so no unit is classified twice.
        if (this.isMarkerByte(this.baseLevel)) {
            for (;;) {
                cLo = buffer.charAt(i);

                // For a valid surrogate pair, the high unit is tagged kindEscape so later passes
                // skip it, and the low unit carries the class of the combined code point. An
                // unpaired surrogate is classified on its own.
                if (this.isHighSurrogate(cLo) &&
                        (i + 1) != len &&
                        this.isLowSurrogate(buffer.charAt(i + 1))) {
                    cHi = buffer.charAt(i + 1);
                    this.classes[i] = kindEscape;
                    i = i + 1;
                    cp = this.combineSurrogates(cLo, cHi);
                    this.classes[i] = CharMap.classOf(cp);
                    this.stateBits |= 1 << this.classes[i];
                    this.stateBits |= 1 << kindEscape;
                } else {
                    this.classes[i] = CharMap.classOf(cLo);
                    this.stateBits |= 1 << this.classes[i];
                }

                i++;

                // Tests the unit just classified, which for a pair is the low unit.
                if (this.classes[i - 1] == kindStart) {
                    this.baseLevel = 0;
                    break;
                }

                if (this.classes[i - 1] == kindEnd ||
                        this.classes[i - 1] == kindRight) {
                    this.baseLevel = 1;
                    break;
                }

                if (i == len) {
                    this.baseLevel = this.baseLevel & 1;
                    break;
                }
            }
        }

        while (i <= len - 1) {
            cLo = buffer.charAt(i);

            if (this.isHighSurrogate(cLo) &&
                    (i + 1) != len &&
                    this.isLowSurrogate(buffer.charAt(i + 1))) {
                cHi = buffer.charAt(i + 1);
                this.classes[i] = kindEscape;
                i = i + 1;
                cp = this.combineSurrogates(cLo, cHi);
                this.classes[i] = CharMap.classOf(cp);
                this.stateBits |= 1 << this.classes[i];
                this.stateBits |= 1 << kindEscape;
            } else {
                this.classes[i] = CharMap.classOf(cLo);
                this.stateBits |= 1 << this.classes[i];
            }

            i++;
        }

        // Base level 0 adds kindStart's bit and 1 adds kindEnd's, so a text of neutrals alone
        // still resolves toward its base direction.
        if ((this.stateBits & escapeMask) != 0) {
            this.stateBits = this.stateBits | pairMasksA[this.baseLevel & 1];
        }
    }

    /**
     * Main level-resolution algorithm.
     */
    private int resolveLevels() {
        long masks;
        int state;
        int newLevel;
        int stackSize;
        int overflowCount;
        int pendingCount;
        int curLevelL;
        int curLevelC;
        int curKind;
        int i;

        masks = 0;

        curLevelL = this.baseLevel;

        // Single-direction text needs no per-unit levels, and the levels array stays as allocated.
        state = this.computeState(this.stateBits);
        if (state != stateMixed) {
            return state;
        }

        // Without push or pop kinds, every unit sits at baseLevel.
        if ((this.stateBits & digitMask) == 0) {
            for (int j = 0; j < this.length; j++) {
                this.levels[j] = this.baseLevel;
            }
            return state;
        }

        curLevelC = this.baseLevel;
        stackSize = 0;
        overflowCount = 0;
        pendingCount = 0;

        // Holds the levels saved by pushes; a push happens only when the new level is at most
        // sentinelValue.
        int[] stack = new int[sentinelValue];

        for (i = 0; i < this.length; i++) {
            curKind = this.classes[i];

            if (curKind == kindLetter || curKind == kindNumberSign) {
                // Even push takes the next even level above the current one with the flag removed,
                // e.g. 1 gives 2, 2 gives 4, and 130 (2 with the flag) gives 4. kindNumberSign
                // also marks the new level with reverseFlag.
                newLevel = (curLevelC + 2) & ~(reverseFlag | 1);

                if (newLevel <= sentinelValue) {
                    stack[stackSize++] = curLevelC;
                    curLevelC = curKind == kindNumberSign ?
                            (newLevel | reverseFlag) :
                            (newLevel & ~reverseFlag);
                } else if ((curLevelC & ~reverseFlag) == sentinelValue) {
                    overflowCount++;
                } else {
                    pendingCount++;
                }

                masks |= 1 << kindEscape;
            } else if (curKind == kindSlash || curKind == kindColon) {
                // Odd push takes the next odd level, e.g. 0 gives 1, 1 gives 3 and 2 gives 3.
                newLevel = (curLevelC & ~reverseFlag) + 1;
                newLevel = newLevel | 1;

                if (newLevel <= sentinelValue) {
                    stack[stackSize++] = curLevelC;
                    curLevelC = curKind == kindColon ?
                            (newLevel | reverseFlag) :
                            (newLevel & ~reverseFlag);
                } else {
                    overflowCount++;
                }

                masks |= 1 << kindEscape;
            } else if (curKind == kindQuote) {
                // A pop first cancels a refused push and otherwise restores the saved level; a pop
                // with nothing pushed changes nothing.
                if (overflowCount > 0) {
                    overflowCount--;
                } else if (pendingCount > 0 && (curLevelC & ~reverseFlag) != sentinelValue) {
                    pendingCount--;
                } else if (stackSize > 0) {
                    --stackSize;
                    curLevelC = stack[stackSize];
                }

                masks |= 1 << kindEscape;
            } else if (curKind == kindOpenBracket) {
                // A separator ends every embedding at once and returns to the base level.
                stackSize = 0;
                overflowCount = 0;
                pendingCount = 0;
                curLevelC = this.baseLevel;
                curLevelL = curLevelC;
                masks |= 1 << kindOpenBracket;
            } else if (curKind == kindEscape) {
                masks |= 1 << kindEscape;
            } else {
                // curLevelL lags curLevelC until ordinary text arrives, so push and pop units keep
                // the level of the text before them. Each change records the parity bit of the new
                // level and sets touchedBits bit 2, which tells process to split runs.
                if (curLevelL != curLevelC) {
                    curLevelL = curLevelC;

                    if ((curLevelC & reverseFlag) != 0) {
                        masks = masks | pairMasksC[curLevelL & 1];
                        touchedBits |= 2;
                    } else {
                        masks = masks | pairMasksB[curLevelL & 1];
                        touchedBits |= 2;
                    }
                }

                // Kinds inside override runs are left out of the mask, since those runs keep their
                // levels.
                if ((curLevelL & reverseFlag) == 0) {
                    masks |= 1 << curKind;
                }
            }

            this.levels[i] = curLevelL;
        }

        if ((masks & escapeMask) != 0) {
            masks |= pairMasksA[this.baseLevel & 1];
        }

        // stateBits now holds only what is seen at each resolved level, and computeState decides
        // again from it.
        this.stateBits = masks;
        state = this.computeState(this.stateBits);
        return state;
    }

    /**
     * Resolves the classes and levels within a given range.
     */
    private void resolveRun(int start, int end, int sosKind, int eosKind) {
        int[] cls = this.classes;
        int[] lvl = this.levels;
        int sIdx = -1;
        int rIdx = start;
        int stateB = sosKind;
        int rLast = sosKind;
        int sType = sosKind;
        int curKind = cls[rIdx];
        // states keeps two bits per processed unit, newest lowest: 3 marks a digit and 2 a
        // separator joined to digits. After the shift, a test of 4 asks whether the previous unit
        // was a digit, and 8 whether it was a digit or a joined separator.
        int states = 0;
        int stateS;
        int stateE;
        int stateH;
        int expected;

        // skip leading characters of the skip classes
        while ((1 << curKind & skipMask) != 0) {
            if (++rIdx >= end) {
                curKind = eosKind;
                break;
            }
            curKind = cls[rIdx];
        }

        // stateS is the previous resolved kind, rLast this unit's kind and stateE its index. The
        // inner loop moves rIdx past the following skip units, so curKind is the next real kind,
        // or eosKind at the end.
        while (rIdx < end) {
            stateS = rLast;
            rLast = curKind;
            stateE = rIdx;

            do {
                if (++rIdx >= end) {
                    curKind = eosKind;
                    break;
                }
                curKind = cls[rIdx];
            } while ((1 << curKind & skipMask) != 0);

            states <<= 2;

            // stateB remembers the last strong kind; kindRight is kept as such in stateB but
            // resolves like kindEnd.
            if (rLast == kindStart) {
                stateB = kindStart;
            } else if (rLast == kindEnd) {
                stateB = kindEnd;
            } else if (rLast == kindRight) {
                stateB = kindRight;
                rLast = kindEnd;
            } else if (rLast == kindDigit) {
                // A digit after kindRight resolves to kindMinus; otherwise it becomes kindStart
                // when the last strong kind was kindStart.
                if (stateB != kindRight) {
                    if (stateB == kindStart) {
                        rLast = kindStart;
                    }
                    states = states | 3;
                } else {
                    rLast = kindMinus;
                }
            } else if (rLast == kindSpace) {
                // A space or plus between two digits, not after kindRight, joins the number;
                // otherwise it becomes the neutral kindPeriod. A plus between minus-like kinds
                // resolves to kindMinus.
                if ((states & 4) == 0 || curKind != kindDigit ||
                        stateB == kindRight) {
                    rLast = kindPeriod;
                } else {
                    rLast = stateB != kindStart ? kindDigit : kindStart;
                    states = states | 2;
                }
            } else if (rLast == kindPlus) {
                if ((states & 4) != 0 && curKind == kindDigit &&
                        stateB != kindRight) {
                    rLast = stateB != kindStart ? kindDigit : kindStart;
                    states = states | 2;
                } else if (stateS == kindMinus &&
                        (curKind == kindMinus ||
                                (curKind == kindDigit && stateB == kindRight))) {
                    rLast = kindMinus;
                } else {
                    rLast = kindPeriod;
                }
            } else if (rLast == kindSymbol) {
                // A symbol span swallows the nonDigitMask kinds after it and joins a number when a
                // digit comes before or after it.
                while (rIdx < end &&
                        (1 << curKind & nonDigitMask) != 0) {
                    if (++rIdx >= end) {
                        curKind = eosKind;
                        break;
                    }
                    curKind = cls[rIdx];
                }
                if ((states & 8) == 0 &&
                        (curKind != kindDigit || stateB == kindRight)) {
                    rLast = kindPeriod;
                } else if (stateB != kindStart) {
                    rLast = kindDigit;
                } else {
                    rLast = kindStart;
                }
            } else if (rLast == kindMark) {
                // A mark copies the previous resolved kind and drops its own entry from states.
                rLast = stateS;
                states >>= 2;
            }

            // Neutrals get no level yet: the first one opens a pending span and remembers the kind
            // before it.
            if ((1 << rLast & openMask) != 0) {
                if (sIdx < 0) {
                    sIdx = stateE;
                    sType = stateS;
                }
            } else {
                // A strong or number kind closes the pending span. If both sides are kindStart the
                // target parity is even, if neither is it is odd, and otherwise the parity is
                // kept; on a mismatch every neutral in the span is raised by one.
                stateH = lvl[stateE];
                if (sIdx >= 0) {
                    if (sType != kindStart) {
                        if (rLast == kindStart) {
                            expected = stateH;
                        } else {
                            expected = 1;
                        }
                    } else if (rLast == kindStart) {
                        expected = 0;
                    } else {
                        expected = stateH;
                    }
                    if (((stateH ^ expected) & 1) != 0) {
                        do {
                            lvl[sIdx]++;
                            sIdx++;
                        } while (sIdx < stateE);
                    }
                    sIdx = -1;
                }
                // kindStart on an odd level and kindEnd on an even level go up by one, and numbers
                // go to the next even level (1 gives 2, 2 gives 4). The new level is also written
                // over the skipped units that follow; when no change is needed, stateE jumps to
                // rIdx so nothing is written.
                if (rLast == kindStart) {
                    if ((stateH & 1) != 0) {
                        stateH++;
                    } else {
                        stateE = rIdx;
                    }
                } else if (rLast == kindEnd) {
                    if ((stateH & 1) == 0) {
                        stateH++;
                    } else {
                        stateE = rIdx;
                    }
                } else {
                    stateH = (stateH + 2) & ~1;
                }
                while (stateE < rIdx) {
                    lvl[stateE++] = stateH;
                }
            }
        }
        // A span still open at the end is resolved against eosKind and raised up to end.
        if (sIdx >= 0) {
            stateH = lvl[sIdx];
            if (sType != kindStart) {
                if (eosKind == kindStart) {
                    expected = stateH;
                } else {
                    expected = 1;
                }
            } else if (eosKind == kindStart) {
                expected = 0;
            } else {
                expected = stateH;
            }
            if (((stateH ^ expected) & 1) != 0) {
                do {
                    lvl[sIdx]++;
                    sIdx++;
                } while (sIdx < end);
            }
        }
    }

    /**
     * Resets trailing and separator-adjacent characters of the group classes
     * to the base level and clears the reverse flag from the levels.
     */
    private void applyFinalRules() {
        int state;
        int levBase;
        int idx;
        int bMask;
        int[] lvl;
        int[] cls;

        cls = this.classes;
        lvl = this.levels;

        // Walks backward from the end: trailing group kinds take baseLevel. Then skip kinds copy
        // the level of the unit after them until a separator, which takes baseLevel, and the next
        // outer pass resets the group kinds just before it.
        if ((this.stateBits & groupMask) != 0 ||
                (this.touchedBits & groupMask >> 30) != 0) {
            levBase = this.baseLevel;
            idx = this.count;
            while (idx > 0) {
                while (idx > 0) {
                    --idx;
                    state = 1 << cls[idx];
                    if ((state & groupMask) == 0) {
                        break;
                    }
                    lvl[idx] = levBase;
                }
                while (idx > 0) {
                    --idx;
                    bMask = 1 << cls[idx];
                    if ((bMask & skipMask) != 0) {
                        lvl[idx] = lvl[idx + 1];
                    } else if ((bMask & lowerMask) != 0) {
                        lvl[idx] = levBase;
                        break;
                    }
                }
            }
        }

        // Override kinds were seen, so reverseFlag is cleared from every level, leaving plain
        // levels for callers.
        if ((this.stateBits & bracketMask) != 0) {
            idx = this.count;
            while (idx > 0) {
                --idx;
                lvl[idx] = lvl[idx] & ~reverseFlag;
            }
        }
    }

    /**
     * Computes the direction state from a class mask.
     */
    private int computeState(long mask) {
        // Example: kindEnd alone gives odd, and kindEnd with kindStart gives mixed; kindMinus
        // counts toward odd only alongside a closeMask kind.
        if ((mask & endClassMask) != 0 ||
                ((mask & 1 << kindMinus) != 0 && (mask & closeMask) != 0)) {
            if ((mask & startClassMask) == 0) {
                return stateOdd;
            } else {
                return stateMixed;
            }
        }

        // default: all left-to-right, no state changes
        return stateNone;
    }

    /**
     * Checks if a value is a directional marker byte (0xFE or 0xFF).
     */
    private boolean isMarkerByte(int value) {
        // Only the low byte is tested, so 510 qualifies as well as 254 and 255.
        return (value & 0xFE) == 0xFE;
    }

    /**
     * Checks if a character is in the high surrogate range.
     */
    private boolean isHighSurrogate(char c) {
        return (c & 0xFC00) == 0xD800;
    }

    /**
     * Checks if a character is in the low surrogate range.
     */
    private boolean isLowSurrogate(char c) {
        return (c & 0xFC00) == 0xDC00;
    }

    /**
     * Converts a surrogate pair to a single code point.
     */
    private int combineSurrogates(char high, char low) {
        // For high D800 and low DC00 (hex), the sum comes to 0x10000.
        return (high << 10) + low + -56613888;
    }

    /**
     * Returns even/odd from a level (0 or 1).
     */
    private int parityOf(int level) {
        return level & 1;
    }
}
