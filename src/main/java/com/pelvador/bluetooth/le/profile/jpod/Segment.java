/*
 * A fixed-size byte buffer with an address and id, filled in order through a write position. Every
 * write clips to the remaining capacity without error. Written bytes can be cut into equal-size
 * child segments. sliceOffset marks how far slicing has reached, so repeated slice calls return
 * only newly completed pieces.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Segment
{
  private int writePos;
  /**
   * Start of bytes not yet handed out by slice; hasAtLeast counts from here, not from zero.
   */
  private int sliceOffset;
  private byte[] data;
  public final int address;
  public final int capacity;
  public final int id;
  public int tag = -1;

  public Segment(int address, int capacity, int id) {
    this(address, capacity, id, null, 0, 0);
  }

  public Segment(int address, int capacity, int id, byte[] data, int offset, int length) {
    this.address = address;
    this.capacity = capacity;
    this.id = id;
    // The backing array is always capacity bytes long; initial data longer than that is cut off by
    // write.
    this.data = new byte[capacity];
    if ((data != null) && (length > 0))
      write(data, offset, length);
  }

  // Writes the low nBytes of value in little-endian order
  public void writeLong(long value, int nBytes)
  {
    // Bytes past capacity are dropped. For example, writeLong(0x1234, 2) stores 0x34 and then
    // 0x12.
    int len = Math.min(this.capacity - this.writePos, nBytes);
    int offset = this.writePos;
    byte[] data = this.data;
    for (int n = 0; n < len; n++) {
      data[(offset++)] = (byte)(int)(0xFF & value >>> 8 * n);
    }
    this.writePos = offset;
  }

  public void write(byte[] data)
  {
    write(data, 0, data.length);
  }

  public void write(byte[] data, int offset, int len)
  {
    if ((data == null) || (len == 0))
      return;
    len = Math.min(this.capacity - this.writePos, len);
    // System.arraycopy throws if offset plus the clipped len runs past the end of the source
    // array.
    System.arraycopy(data, offset, this.data, this.writePos, len);
    this.writePos += len;
  }

  public byte[] getData()
  {
    return this.data;
  }

  public void fill(int value, int count)
  {
    int len = Math.min(this.capacity - this.writePos, count);
    int offset = this.writePos;
    byte b = (byte)value;
    byte[] data = this.data;
    while (len-- > 0)
      data[(offset++)] = b;
    this.writePos = offset;
  }

  public boolean hasAtLeast(int len)
  {
    return this.writePos - this.sliceOffset >= len;
  }

  public int getPosition()
  {
    return this.writePos;
  }

  public int remaining() {
    return this.capacity - this.writePos;
  }

  public void setPosition(int writePos)
  {
    // Out-of-range positions are ignored silently; moving the position does not change
    // sliceOffset.
    if ((writePos < 0) || (writePos > this.capacity))
      return;
    this.writePos = writePos;
  }

  public void advance(int count)
  {
    int pos = this.writePos;
    this.writePos = (pos + Math.min(this.capacity - pos, count));
  }

  public List<Segment> slice(int len)
  {
    return sliceInternal(len, false);
  }

  List<Segment> sliceInternal(int len, boolean fromStart)
  {
    if (len <= 0)
      return Collections.emptyList();
    int offset = fromStart ? 0 : this.sliceOffset;

    // Only whole pieces are cut. For example, with sliceOffset 0, writePos 10 and len 4, two
    // pieces are made at offsets 0 and 4, sliceOffset becomes 8, and 2 bytes wait for more data.
    int capacity = (this.writePos - offset) / len;

    // Child ids continue by piece index, so id 5 sliced from offset 8 with len 4 starts at 7. A
    // negative id gives -1 to every child.
    int id = this.id >= 0 ? this.id + offset / len : -1;
    List<Segment> list = new ArrayList<>(capacity);

    for (int n = 0; n < capacity; n++) {
      // Each child gets its own copy of its bytes and a write position equal to len, so it is
      // already full.
      list.add(new Segment(this.address + offset, len, id, this.data, offset, len));
      offset += len;
      if (id != -1)
        id++;
    }
    this.sliceOffset = offset;

    return list;
  }

  @Override
  public String toString()
  {
    return "{id=" + this.id + ", addr=0x" + Integer.toHexString(this.address) + ", cap=" + this.capacity + ", len=" + this.writePos + ", sliceOff=" + this.sliceOffset + "}";
  }
}
