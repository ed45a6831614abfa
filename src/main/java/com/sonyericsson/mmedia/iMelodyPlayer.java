package com.sonyericsson.mmedia;

import com.sun.mmedia.BasicPlayer;
import com.sun.mmedia.protocol.CommonDS;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Registers itself as listener on each inner tone player it creates, so block-to-block playback is
 * driven from playerUpdate rather than from doStart.
 */
public class iMelodyPlayer
extends BasicPlayer
implements PlayerListener
{

    //------------------------------------------------
    // From BasicPlayer
    //------------------------------------------------

    protected void doRealize() throws MediaException {}

    /**
     * Parsing happens here, not in doRealize, so the header and melody are read from the source
     * once before the first start.
     */
    protected void doPrefetch() throws MediaException
    {
        readIMelodyFile();
        createIMelodySequence();
    }

    /**
     * Plays only block current_blk; later blocks are started from playerUpdate as each block's
     * repeats finish.
     */
    protected boolean doStart()
    {
        return playIMelody();
    }

    /**
     * Stops only the inner tone player; current_blk and repeat_count keep their values.
     */
    protected void doStop() throws MediaException
    {
        if (tone_player != null) {
            tone_player.stop();
        }
    }

    protected void doDeallocate() {}

    protected void doClose()
    {
        if (tone_player != null) {
            tone_player.close();
        }
    }

    /**
     * Seeking is not supported, so every call throws.
     */
    protected long doSetMediaTime(long now) throws MediaException
    { throw new MediaException(); }

    protected long doGetMediaTime()
    { return TIME_UNKNOWN; }

    /**
     * Holds the total worked out by calculateDuration, or TIME_UNKNOWN before prefetch or when any
     * block repeats without end.
     */
    protected long doGetDuration()
    { return mel_duration; }

    /**
     * No controls are exposed; volume changes come only from V commands inside the melody.
     */
    protected Control doGetControl(String type)
    { return null; }

    protected void doSetStopTime(long time) {}


    /**
     * Printed once per parse when getHWCommand has seen any of the six LED, vibrator or backlight
     * keywords.
     */
    private static String HW_CMD_SUPPORT_NOTE = "This iMelody contains " +
    "commands for controlling the LED, Vibrator, and/or Backlight. " +
    "These commands are only supported in the mobile device.";

    /**
     * Recreated for every block by playIMelodySequence; earlier instances are closed first.
     */
    private Player tone_player;

    private final static int EOF = -1;
    private final static int EOLN = (int) '\n';
    private final static int NBR_TONES_IN_OCTAVE = 12;
    private final static int MIDI_TONE_BASIC_C = 24;
    private final static int DEFAULT_BEAT = 120;
    private final static int DEFAULT_STYLE = 0;
    private final static int DEFAULT_VOLUME = 7;
    private final static int MIN_VOLUME      = 0;
    private final static int MAX_VOLUME      = 15;
    private final static int VOLUME_STEP     = 6;
    /**
     * Ticks per whole note in the generated sequences; getPlayLength shifts it right by the
     * duration digit.
     */
    private final static int TONE_SEQ_RESOLUTION = 96;
    /**
     * The lists below are the characters the parser accepts at each spot; sharps and flats only
     * apply to the letters shown, so "#e" or "&c" are rejected.
     */
    private final static String BasicNote = "cdefgab";
    private final static String FlatNote  = "degab";
    private final static String SharpNote = "cdfga";
    private final static String Octave    = "012345678";
    private final static String Duration  = "012345";
    private final static String DurationSpecifer = ".:;";

    private int mel_beat     = DEFAULT_BEAT;
    private int mel_style    = DEFAULT_STYLE;
    private int mel_volume   = DEFAULT_VOLUME;
    /**
     * Running volume while parsing; V+, V- and Vn commands change it and each change is written
     * into the sequence.
     */
    private int cur_volume   = DEFAULT_VOLUME;
    /**
     * Parse cursor into mel_string, advanced by createIMelodySequence from the index each helper
     * returns; the helpers take a same-named parameter and do not touch this field.
     */
    private int mel_index    = 0;
    private String mel_string;
    /**
     * Repeats left for the block now playing, set by playIMelody and counted down in playerUpdate.
     */
    private int repeat_count;
    private boolean hwcmd_flag   = false;
    /**
     * True between a '(' and its closing ')' while parsing, so getRepeatBlock can reject nested or
     * unclosed blocks.
     */
    private boolean build_block  = false;
    private long mel_duration    = TIME_UNKNOWN;
    private int block_number     = -1;
    /**
     * Index into block_list of the block being played; reset to 0 after the last block ends.
     */
    private int current_blk      = 0;
    /**
     * Index of the last entry saved to block_list, set only by saveBlockStats.
     */
    private int last_block;
    /**
     * Each entry is an int[3] of start index, inclusive end index into mel_sequence, and repeat
     * count, where -1 means repeat without end.
     */
    private Vector block_list;
    /**
     * Hold one entry per event while parsing: a note value, -1 for a rest or -8 for a volume
     * change, with the matching length or volume in mel_lengths; cleared after mel_sequence is
     * built.
     */
    private Vector mel_notes;
    private Vector mel_lengths;
    private byte[] mel_sequence;
    private byte[] play_sequence;
    private static final String LEDON = "ledon";
    private static final String LEDOFF        = "ledoff";
    private static final String VIBEON        = "vibeon";
    private static final String VIBEOFF       = "vibeoff";
    private static final String BACKON        = "backon";
    private static final String BACKOFF       = "backoff";

    /**
     * Builds a tone sequence for block current_blk and starts it; returns false if the tone player
     * could not be set up.
     */
    protected boolean playIMelody()
    {
        int start_index = ((int[])block_list.elementAt(current_blk))[0];
        int end_index = ((int[])block_list.elementAt(current_blk))[1];
        repeat_count = ((int[])block_list.elementAt(current_blk))[2];
        // Six header bytes plus the block's end - start + 1 bytes; for a first block of three
        // notes, start 0 and end 5 give 12 bytes.
        play_sequence = new byte[end_index - start_index + 7];

        // Fill the first 6 bytes of play_sequence with a tone sequence header
        play_sequence[0] = -2;                // SET_VERSION
        play_sequence[1] = 1;
        play_sequence[2] = -3;                // SET_TEMPO
        // The tone sequence tempo byte is a quarter of the beat, so the default beat of 120
        // becomes 30; the mask keeps it within the positive byte range.
        play_sequence[3] = (byte) ((mel_beat>>2) & 0x7F);
        play_sequence[4] = -4;                // SET_RESOLUTION
        play_sequence[5] = (byte) TONE_SEQ_RESOLUTION;

        // Copies the block's note/length pairs after the header, keeping their order.
        for (int j = start_index; j <= end_index; j++) {
            play_sequence[j-start_index+6] = mel_sequence[j];
        }
        // The repeat count becomes the player's loop count; -1 makes the tone player loop until
        // stopped.
        boolean success = playIMelodySequence(repeat_count);
        play_sequence = null;
        System.gc();
        return success;
    }


    /**
     * Closes any previous tone player, then creates, realizes and prefetches a new one with
     * play_sequence; any exception from these steps yields false instead of being thrown.
     */
    protected boolean playIMelodySequence(int repeatCount) {

       try {
            if (tone_player != null) {
                tone_player.close();
            }
            tone_player = Manager.createPlayer("device://tone");
            tone_player.realize();

            tone_player.addPlayerListener(this);
            // Loop count must be set before the player is prefetched and started, which is why it
            // comes here.
            tone_player.setLoopCount(repeatCount);
            ToneControl tc = (ToneControl)tone_player.getControl("ToneControl");
            // play_sequence must already hold the header and the block bytes written by
            // playIMelody.
            tc.setSequence(play_sequence);
            tone_player.prefetch();
            tone_player.start();
            return true;
        } catch (Exception ex) {
            return false;
        }        
    }

    /**
     * Listens to the inner tone player; only END_OF_MEDIA events matter here, and all others are
     * ignored.
     */
    public void playerUpdate(Player player, String eventType, Object eventData) {
        if(eventType == PlayerListener.END_OF_MEDIA) {
            // For a block with repeat count -1 the count goes to -2, -3 and so on, never reaching
            // 0, so that block never advances.
            repeat_count--;
            if (repeat_count == 0) {
                // After the last block's repeats the inner player is released, the block cursor
                // rewinds, and END_OF_MEDIA is passed on to this player's own listeners.
                if (current_blk == last_block) {
                    tone_player.deallocate();
                    current_blk = 0;
                    sendEvent(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
                } else {
                    // Moves to the next block and builds a new tone player for it through
                    // playIMelody.
                    current_blk++;
                    playIMelody();
                }
            }
        }
    }


    /**
     * Reads the header lines in a fixed order: BEGIN, VERSION, FORMAT, NAME, COMPOSER, BEAT, STYLE
     * and VOLUME, each optional, then MELODY, which is required. A line is used only if its key
     * matches the step being checked; otherwise it is passed on to the next check. So a header out
     * of order, such as BEAT before VERSION, leaves the VERSION line unmatched until the MELODY
     * check, which then throws.
     */
    protected void readIMelodyFile() throws MediaException {
        String readline = getIMelodyLine();
        String linekey = readline.substring(0, readline.indexOf(':'));
        String linevalue = readline.substring(readline.indexOf(':') + 1);
        // Keys are compared without regard to case, but values such as IMELODY, 1.2 or CLASS1.0
        // must match exactly.
        if(linekey.toUpperCase().equals("BEGIN")) {
            if(!linevalue.equals("IMELODY"))
                throw new MediaException("iMelody format: BEGIN not valid");
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        if(linekey.toUpperCase().equals("VERSION")) {
            if((!linevalue.equals("1.2")) && (!linevalue.equals("1.0")))
                throw new MediaException("iMelody format: VERSION not valid");
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        if(linekey.toUpperCase().equals("FORMAT")) {
            if((!linevalue.equals("CLASS1.0")) && (!linevalue.equals("CLASS2.0")))
                throw new MediaException("iMelody format: FORMAT not valid");
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        if(linekey.toUpperCase().equals("NAME")) {
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        if(linekey.toUpperCase().equals("COMPOSER")) {
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        // A BEAT that is not a number or falls outside 25 to 900 is ignored, keeping the default
        // 120.
        if(linekey.toUpperCase().equals("BEAT")) {
            try {
                int beat_value = Integer.valueOf(linevalue).intValue();
                if((beat_value >= 25) && (beat_value <= 900))
                    mel_beat = beat_value;
            } catch (NumberFormatException ignored) {  }
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        // Accepts "S1" or "1"; only digits 0 to 2 are stored, and any parse failure leaves the
        // default style.
        if(linekey.toUpperCase().equals("STYLE")) {
            try {
                int index = 0;
                if (linevalue.charAt(index) == 'S') index++;
                if (Character.isDigit(linevalue.charAt(index))) {
                    int temp_digit = Character.digit(linevalue.charAt(index), 10);
                    if ((temp_digit >= 0) && (temp_digit <= 2))
                        mel_style = temp_digit;
                }
            } catch (Exception ignored) { }
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        // Reads one digit, or "1" followed by 0 to 5 for 10 to 15; for example "V12" gives 12,
        // while "V17" stays at 1.
        if(linekey.toUpperCase().equals("VOLUME")) {
            try {
                int index = 0;
                if(linevalue.charAt(index) == 'V') index++;
                if(Character.isDigit(linevalue.charAt(index))) {
                    mel_volume = Character.digit(linevalue.charAt(index), 10);
                    if((mel_volume == 1) && (linevalue.length() > index + 1)) {
                        int temp_digit = Character.digit(linevalue.charAt(index+1), 10);
                        if((temp_digit >= 0) && (temp_digit <= 5))
                            mel_volume = 10 + temp_digit;
                    }
                }
            } catch (Exception ignored) { }
            readline = getIMelodyLine();
        }
        linekey = readline.substring(0, readline.indexOf(':'));
        linevalue = readline.substring(readline.indexOf(':') + 1);
        // The text after "MELODY:" starts the melody; later lines are appended without separators.
        if(linekey.toUpperCase().equals("MELODY")) {
            mel_string = linevalue;
        } else {
            throw new MediaException("iMelody format: MELODY not found");
        }
        readline = getIMelodyLine();
        // Continuation lines stop at END:IMELODY or at an empty line, and getIMelodyLine returns
        // an empty string at end of input.
        while(readline.length() != 0) {
            // Only the first 11 characters are compared, so anything after END:IMELODY on that
            // line is ignored.
            linekey = readline.substring(0, Math.min(11, readline.length()));
            if(linekey.toUpperCase().equals("END:IMELODY")) break;
            mel_string = mel_string.concat(readline);
            readline = getIMelodyLine();
        }
    }


    /**
     * Walks mel_string by trying each token parser in turn at mel_index. A parser that does not
     * recognise its token returns the same index, and the next one is tried. getIMelodyNote comes
     * last because it throws on anything that is not a note. Hardware commands come first because
     * "backon" and "backoff" begin with the note letter b.
     */
    protected void createIMelodySequence() throws MediaException {
        int new_index;

        mel_notes   = new Vector();
        mel_lengths = new Vector();
        block_list  = new Vector();

        // Each pass either moves the cursor forward or throws from getIMelodyNote, so the loop
        // always ends.
        while (mel_index < mel_string.length()) {
            new_index = getHWCommand(mel_index);
            if (mel_index != new_index)   {
                mel_index = new_index;
                continue;
            }
            new_index = getIMelodyRest(mel_index);
            if (mel_index != new_index)   {
                mel_index = new_index;
                continue;
            }
            new_index = getVolumeChange(mel_index);
            if (mel_index != new_index) {
                mel_index = new_index;
                continue;
            }
            new_index = getRepeatBlock(mel_index);
            if (mel_index != new_index) {
                mel_index = new_index;
                continue;
            }
            // A note of two characters or more always moves the index forward by at least two.
            new_index = getIMelodyNote(mel_index);
            if (mel_index != new_index)   {
                mel_index = new_index;
                continue;
            }

        }

        // getRepeatBlock has logic to save the last block when the index
        // gets to the end of the melody.  Get it here to get into the block_list
        getRepeatBlock(mel_index);

        if(hwcmd_flag) {
            System.out.println(HW_CMD_SUPPORT_NOTE);
            hwcmd_flag = false;
        }

        // Packs each event into two bytes, value then length; the -1 of a rest and the -8 of a
        // volume change survive the 0xFF mask as the same byte values.
        mel_sequence = new byte[mel_notes.size() * 2];
        for(int i = 0; i < mel_notes.size(); i++) {
            mel_sequence[2*i]   = (byte)(((Integer)mel_notes.elementAt(i)).intValue() & 0xFF);
            // Lengths and volume values are masked to their low seven bits.
            mel_sequence[2*i+1] = (byte)(((Integer)mel_lengths.elementAt(i)).intValue() & 0x7F);
        }
        mel_notes   = null;
        mel_lengths = null;
        System.gc();

        // Needs mel_sequence and block_list, so it must run after both are complete.
        calculateDuration();

    }

    /**
     * Parses one note of the form [*octave][# or &]letter duration [specifier], for example
     * "*5#c3." gives MIDI value 85 and length 18. The octave does not carry over, so each note
     * without '*' uses octave 4. Index and format errors are rethrown as MediaException with the
     * original message.
     */
    protected int getIMelodyNote(int mel_index) throws MediaException
    {
        char current_char;
        int note_octave  = 4;
        String  note_iMel = "";
        int note_duration = 0;
        char note_durspec = '0';

        try {
            current_char = mel_string.charAt(mel_index);
            // A '*' must be followed by an octave digit 0 to 8.
            if(current_char == '*') {
                current_char = mel_string.charAt(++mel_index);
                if (Octave.indexOf(current_char) == -1)
                    throw new MediaException("iMelody format: octave invalid");
                note_octave = Character.digit(current_char, 10);
                mel_index++;
            }
            current_char = mel_string.charAt(mel_index);
            // '#' and '&' build keys like "#c" or "&b" that match noteConvert.
            if(current_char == '#') {
                current_char = mel_string.charAt(++mel_index);
                if (SharpNote.indexOf(current_char) == -1)
                    throw new MediaException("iMelody format: sharp note invalid");
                note_iMel = new StringBuffer().append("#").append(current_char).toString();
            } else if(current_char == '&') {
                current_char = mel_string.charAt(++mel_index);
                if (FlatNote.indexOf(current_char) == -1)
                    throw new MediaException("iMelody format: flat note invalid");
                note_iMel = new StringBuffer().append("&").append(current_char).toString();
            } else {
                if (BasicNote.indexOf(current_char) == -1)
                    throw new MediaException("iMelody format: note invalid");
                note_iMel = String.valueOf(current_char);
            }
            // The duration digit is required; a note at the end of the melody without one fails
            // here.
            mel_index++;
            current_char = mel_string.charAt(mel_index);
            if (Duration.indexOf(current_char) == -1)
                throw new MediaException("iMelody format: note duration invalid");
            note_duration = Character.digit(current_char, 10);
            mel_index++;
        } catch (Exception ex) { throw new MediaException(ex.getMessage());  }

        // The specifier is optional, so running off the end of the string here is not an error.
        try {
            current_char = mel_string.charAt(mel_index);
            if (DurationSpecifer.indexOf(current_char) != -1) {
                note_durspec = current_char;
                mel_index++;
            }
        } catch (Exception ignored) { }

        // Sharps and flats share values, so "#c" and "&d" give the same value.
        int seq_MIDI = convertMelodyNoteToMIDINote(note_iMel,note_octave);
        int seq_playlen = getPlayLength(note_duration,note_durspec);

        mel_notes.addElement(new Integer(seq_MIDI));
        mel_lengths.addElement(new Integer(seq_playlen));
        return mel_index;
    }



    /**
     * Skips any of the six hardware keywords, matching them without regard to case, and sets
     * hwcmd_flag. Nothing is added to the sequence, so these commands produce no sound or delay.
     */
    protected int getHWCommand(int mel_index) {
        int newIndex = mel_index;

        if(mel_string.regionMatches(true, newIndex, LEDON, 0, LEDON.length())) {
            newIndex += LEDON.length();
            hwcmd_flag = true;
        } else if(mel_string.regionMatches(true, newIndex, LEDOFF, 0, LEDOFF.length())) {
            newIndex += LEDOFF.length();
            hwcmd_flag = true;
        } else if(mel_string.regionMatches(true, newIndex, VIBEON, 0, VIBEON.length())) {
            newIndex += VIBEON.length();
            hwcmd_flag = true;
        } else if(mel_string.regionMatches(true, newIndex, VIBEOFF, 0, VIBEOFF.length())) {
            newIndex += VIBEOFF.length();
            hwcmd_flag = true;
        } else if(mel_string.regionMatches(true, newIndex, BACKON, 0, BACKON.length())) {
            newIndex += BACKON.length();
            hwcmd_flag = true;
        } else if(mel_string.regionMatches(true, newIndex, BACKOFF, 0, BACKOFF.length())) {
            newIndex += BACKOFF.length();
            hwcmd_flag = true;
        }
        return newIndex;
    }

    /**
     * Parses "r" followed by a duration digit and optional specifier; any other character, or the
     * end of the string, returns the index unchanged.
     */
    protected int getIMelodyRest(int mel_index) throws MediaException
    {
        char current_char;
        int rest_duration = 0;
        char rest_durspec = '0';

        try {
            current_char = mel_string.charAt(mel_index);
            if(current_char != 'r') {
                return mel_index;
            }
        } catch (Exception ex) { return mel_index; }

        try {
            current_char = mel_string.charAt(++mel_index);
            if (Duration.indexOf(current_char) == -1)
                throw new MediaException("iMelody format: SILENCE duration invalid");
            rest_duration = Character.digit(current_char, 10);
            mel_index++;
        } catch (Exception ex) { throw new MediaException(ex.getMessage());  }

        try {
            current_char = mel_string.charAt(mel_index);
            if (DurationSpecifer.indexOf(current_char) != -1) {
                rest_durspec = current_char;
                mel_index++;
            }
        } catch (Exception ignored) { }

        int silence_period = getPlayLength(rest_duration,rest_durspec);

        // Store silence period
        mel_notes.addElement(new Integer(-1));
        // Rests use the same getPlayLength rules as notes.
        mel_lengths.addElement(new Integer(silence_period));
        return mel_index;
    }

    /**
     * Parses "V+", "V-", a digit, or "1" followed by 0 to 5 for 10 to 15. The volume stays within
     * 0 to 15, and each change is stored as event -8 with the volume times 6, so 15 becomes 90.
     */
    protected int getVolumeChange(int mel_index) throws MediaException
    {
        char current_char;

        try {
            current_char = mel_string.charAt(mel_index);
            if(current_char != 'V') {
                return mel_index;
            }
        } catch (Exception ex) { return mel_index; }

        // The MediaException thrown for a bad character is caught and rethrown with the same
        // message.
        try {
            current_char = mel_string.charAt(++mel_index);
            if (current_char == '+') {
                if (cur_volume < MAX_VOLUME)  cur_volume++;
            } else if (current_char == '-') {
                if (cur_volume > MIN_VOLUME)  cur_volume--;
            } else if (Character.isDigit(current_char)) {
                cur_volume = Character.digit(current_char, 10);
            } else {
                throw new MediaException("iMelody format: VOLUME value invalid");
            }
        } catch (Exception ex) { throw new MediaException(ex.getMessage());  }
        mel_index++;

        // Only a leading '1' can be the start of two digits; "V13" sets 13, while "V1c" keeps 1
        // and leaves 'c' for the next parser.
        try {
            if (current_char == '1') {
                current_char = mel_string.charAt(mel_index);
                int temp_digit = Character.digit(current_char, 10);
                if((temp_digit >= 0) && (temp_digit <= 5)) {
                    cur_volume = 10 + temp_digit;
                    mel_index++;
                }
            }
        } catch (Exception ignored) { }

        // Store volume change
        mel_notes.addElement(new Integer(-8));
        // A value of 9, for example, is stored as 54.
        mel_lengths.addElement(new Integer(cur_volume * VOLUME_STEP));
        return mel_index;
    }


    protected int getRepeatBlock(int mel_index) throws MediaException
    {
        char current_char;
        char last_char;
        int repeat_count;

        try {
            current_char = mel_string.charAt(mel_index);
        } catch (IndexOutOfBoundsException ex) { current_char = '0'; }

        try {
            last_char = mel_string.charAt(mel_index-1);
        } catch (IndexOutOfBoundsException ex) { last_char = '0'; }

        // At the start, only an opening '(' is consumed; otherwise the index is returned unchanged
        // so the note parsers can run.
        if (mel_index == 0) {   // start of melody
            if (current_char == '(') {
                build_block = true;
                mel_index++;
            }
        } else if (mel_index >= mel_string.length()) {  // end of melody
            // Reaching the end with a block still open is a format error.
            if (build_block) throw new MediaException("iMelody format: repeat format bad");
            if (last_char != ')') {
                block_number ++;
                saveBlockStats(block_number, 1);
            }
        } else if (current_char == '(') {  // hit a new block
            if (build_block) throw new MediaException("iMelody format: repeat format bad");
            // Notes gathered since the last saved block are saved with a repeat count of 1 before
            // the new block begins.
            if (last_char != ')') {
                block_number ++;
                saveBlockStats(block_number, 1);
            }
            build_block = true;
            mel_index++;
        } else if (current_char == '@') {  // got a repeat statement
            // '@' is only valid inside a block, and must be followed by at least one digit.
            if (!build_block) throw new MediaException("iMelody format: repeat format bad");
            mel_index++;
            String value_str = getValueString(mel_index, mel_string);
            if (value_str.length() == 0) throw new MediaException("iMelody format: repeat format bad");
            mel_index += value_str.length();
            // For example "@3)" reads "3" and moves the index past it, and "@0)" gives -1.
            repeat_count = Integer.valueOf(value_str).intValue();
            if (repeat_count == 0) repeat_count = -1;
            block_number ++;
            // The block is saved before any volume command that follows the count is parsed, so
            // that volume change is stored at the start of the next block.
            saveBlockStats(block_number, repeat_count );

            // Now, either we got to the end inside a block
            // or we're at a new block
            // or we're inside a block and there may be a volume statement
            // next
            current_char = mel_string.charAt(mel_index);
            // Only one volume command may sit between the repeat count and the ')'.
            if (current_char == 'V') mel_index = getVolumeChange(mel_index);
            current_char = mel_string.charAt(mel_index);
            if (current_char != ')') throw new MediaException("iMelody format: repeat format bad");
            build_block = false;
            mel_index++;
        }
        return mel_index;
    }


    /**
     * Semitone offset of each note key within an octave, from c at 0 to b at 11.
     */
    private static Hashtable noteConvert = new Hashtable(17);

    static {   // setup the hash table for note value lookup
        noteConvert.put("c",    new Integer(0));
        noteConvert.put("d",    new Integer(2));
        noteConvert.put("e",    new Integer(4));
        noteConvert.put("f",    new Integer(5));
        noteConvert.put("g",    new Integer(7));
        noteConvert.put("a",    new Integer(9));
        noteConvert.put("b",    new Integer(11));
        noteConvert.put("#c",   new Integer(1));
        noteConvert.put("#d",   new Integer(3));
        noteConvert.put("#f",   new Integer(6));
        noteConvert.put("#g",   new Integer(8));
        noteConvert.put("#a",   new Integer(10));
        noteConvert.put("&d",   new Integer(1));
        noteConvert.put("&e",   new Integer(3));
        noteConvert.put("&g",   new Integer(6));
        noteConvert.put("&a",   new Integer(8));
        noteConvert.put("&b",   new Integer(10));
    }

    /**
     * Adds the semitone offset to 12 per octave plus a base of 24; for "a" in octave 4 this is 48
     * + 24 + 9 = 81. A key not in the table gives 0.
     */
    protected int convertMelodyNoteToMIDINote(String note_iMel, int note_octave) {

        Integer tone = (Integer)noteConvert.get(note_iMel);
        if (tone == null) return 0;  // unknown note
        return (int) ((note_octave * NBR_TONES_IN_OCTAVE) + MIDI_TONE_BASIC_C) + tone.intValue();
    }

    /**
     * Halves the whole-note length for each duration step: 0 to 5 give 96, 48, 24, 12, 6 and 3.
     * '.' adds half, ':' adds half and a quarter, ';' takes two thirds; for example 3 with '.'
     * gives 12 + 6 = 18, and 2 with ';' gives 16.
     */
    protected int getPlayLength(int duration, char duration_spec) {

        int playLength = TONE_SEQ_RESOLUTION >> duration;
        if (duration_spec == '.')
            playLength += playLength/2;
        else if (duration_spec == ':')
            playLength += playLength/2 + playLength/4;
        else if (duration_spec == ';')
            playLength = 2 * playLength / 3;
        return playLength;
    }

    /**
     * Reads one byte at a time up to a newline or end of input and trims the result, which also
     * removes any carriage return.
     */
    protected String getIMelodyLine() throws MediaException {
        StringBuffer linebuf = new StringBuffer(80);
        byte[] charbuf = new byte[1];

        try {
            int rvalue = ((CommonDS)source).read(charbuf, 0, 1);
            while((rvalue != -1) && (charbuf[0] != '\n')) {
                linebuf.append((char)charbuf[0]);
                rvalue = ((CommonDS)source).read(charbuf, 0, 1);
            }
        } catch(IOException ex) {
            throw new MediaException("iMelody file: IOException");
        }
        return linebuf.toString().trim();
    }


    /**
     * Collects the digits starting at str_index and stops at the first non-digit; it returns an
     * empty string when the first character is not a digit.
     */
    protected String getValueString(int str_index, String int_string) {
        StringBuffer intstrbuf = new StringBuffer(80);
        char intchar;

        while(str_index < int_string.length()) {
            intchar = int_string.charAt(str_index);
            str_index++;
            if (!Character.isDigit(intchar)) break;
            intstrbuf.append(intchar);
        }
        return intstrbuf.toString();
    }


    /**
     * Adds up the length bytes in each block, scales the total, and multiplies it by the block's
     * repeat count.
     */
    protected void calculateDuration() {
        int start_index;
        int end_index;
        int repeats;
        long block_duration;
        long sum_duration = 0;

        for (int block_idx = 0; block_idx < block_list.size(); block_idx++) {
            start_index = ((int[])block_list.elementAt(block_idx))[0];
            end_index =   ((int[])block_list.elementAt(block_idx))[1];
            repeats =     ((int[])block_list.elementAt(block_idx))[2];

            // A single block that repeats without end makes the whole duration unknown.
            if (repeats == -1) {   // infinite loop so duration is unknowable
                mel_duration = TIME_UNKNOWN;
                return;
            }
            else
                block_duration = 0;
            // Length bytes sit at odd offsets from the block start, since each event is a value
            // byte followed by a length byte.
            for (int i=start_index+1; i <= end_index; i += 2) {
                block_duration += (long)(mel_sequence[i]);
            }
            // Scales the summed length by 240000/11520; a total of 96 becomes 2000.
            block_duration = (block_duration * 240000L) / 11520L;
            sum_duration   = sum_duration + (block_duration * repeats);
        }
        mel_duration = sum_duration;
        return;
    }


    /**
     * Records the events added since the previous block as a new block; block_number is passed in
     * but not stored.
     */
    protected void saveBlockStats(int block_number, int repeat_count) {
        int last_end_index;

        if (!block_list.isEmpty())
            last_end_index = ((int[])block_list.lastElement())[1];
        else
            last_end_index = -1;

        int[] block_stats = new int[3];
        // Blocks are contiguous: each starts right after the previous block's end, and the first
        // starts at 0.
        block_stats[0] = last_end_index + 1;
        // Multiply length by 2 since two bytes in mel_sequence per note
        block_stats[1] = (2 * mel_notes.size()) - 1;
        // With three events and no earlier block, the result is start 0, end 5 and the given
        // repeat count.
        block_stats[2] = repeat_count;
        // A block is kept only when its end index exceeds its start, so an empty block is dropped
        // and last_block keeps pointing at the previous saved block.
        if(block_stats[1] > block_stats[0]) {
            block_list.addElement(block_stats);
            last_block = block_list.size() - 1;
        }
    }


}
