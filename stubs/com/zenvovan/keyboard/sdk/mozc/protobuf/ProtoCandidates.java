// Stand-in for Mozc's generated protobuf class ProtoCandidates: the
// candidate list and candidate word messages, as plain Java objects.
package com.zenvovan.keyboard.sdk.mozc.protobuf;

import java.util.ArrayList;
import java.util.List;

public final class ProtoCandidates {
  private ProtoCandidates() {}

  public static final class CandidateWord {
    private final String value;

    public CandidateWord(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public static final class CandidateList {
    private final List<CandidateWord> candidates;

    public CandidateList(List<CandidateWord> candidates) {
      this.candidates = new ArrayList<>(candidates);
    }

    public int getCandidatesCount() {
      return candidates.size();
    }

    public CandidateWord getCandidates(int index) {
      return candidates.get(index);
    }
  }
}
