/*
 * Enumerates fiber counts 8, 12, 16 and 24; getLabel renders FIBERx12 as "[ 12 ]".
 */
package com.selnovio.fiberanalyser;

public enum FiberCount {
  FIBERx8(8),
  FIBERx12(12),
  FIBERx16(16),
  FIBERx24(24);
  private int count;

  FiberCount(int count) {
    this.count = count;
  }

  public String getLabel() {
    return "[ " + count + " ]";
  }

  public int getCount() {
    return count;
  }
}
