// Stand-in for Mozc's generated protobuf class ProtoCommands: only the
// messages and fields the SDK and the plain engine stand-in use, as plain Java objects.
package com.zenvovan.keyboard.sdk.mozc.protobuf;

public final class ProtoCommands {
  private ProtoCommands() {}

  /** A key: a Unicode code point, or a special key (then the key code is 0). */
  public static final class KeyEvent {
    public enum SpecialKey { BACKSPACE, ENTER }

    private final int keyCode;
    private final SpecialKey specialKey;

    public KeyEvent(int keyCode) {
      this.keyCode = keyCode;
      this.specialKey = null;
    }

    public KeyEvent(SpecialKey specialKey) {
      this.keyCode = 0;
      this.specialKey = specialKey;
    }

    public int getKeyCode() {
      return keyCode;
    }

    public boolean hasSpecialKey() {
      return specialKey != null;
    }

    public SpecialKey getSpecialKey() {
      return specialKey;
    }
  }

  public static final class Input {
    private Input() {}

    /** A touch on a key of the software keyboard. */
    public static final class TouchEvent {}
  }

  public static final class Output {
    private final ProtoCandidates.CandidateList allCandidateWords;

    public Output(ProtoCandidates.CandidateList allCandidateWords) {
      this.allCandidateWords = allCandidateWords;
    }

    public boolean hasAllCandidateWords() {
      return allCandidateWords != null;
    }

    public ProtoCandidates.CandidateList getAllCandidateWords() {
      return allCandidateWords;
    }
  }

  public static final class Command {
    private final Output output;

    public Command(Output output) {
      this.output = output;
    }

    public Output getOutput() {
      return output;
    }
  }

  public static final class GenericStorageEntry {
    private GenericStorageEntry() {}

    public enum StorageType { SYMBOL_HISTORY, EMOTICON_HISTORY, EMOJI_HISTORY }
  }
}
