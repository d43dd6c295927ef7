/*
 * Builds download packets from almanac memory sources, one segment per source placed on its own
 * 4096-byte page after a start address, with at most MAX_PAGES (12) sources used. Each packet is a
 * 16-byte header followed by the source bytes, and the header carries a 32-bit rotating checksum
 * of those bytes. buildPackets walks the sources in order and buildPacket lays out each header and
 * payload.
 */
package com.pelvador.bluetooth.le.profile.jpod;

import androidx.annotation.NonNull;

import com.pelvador.ilib.epo.Almanac;
import com.pelvador.ilib.epo.GpsTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class EpoCodec {

   public static final int MAX_PAGES = Math.min(16, 12);
   public static final int MAX_BATCH_RECORDS = EpoCodec.MAX_PAGES * 6;
   private static final int PAGE_SIZE = 4096;
   public GpsTimeUtils.TimeConverter encoding;

   /**
    * Folds every byte through crcStep starting from 0, so an empty array yields 0.
    */
   private static long checksum(byte[] data) {
      long sum = 0L;

      for(byte n : data) {
         sum = crcStep(sum, n);
      }

      return sum;
   }

   /**
    * Rotates the 32-bit sum left by one, carrying bit 31 into bit 0, then adds the unsigned byte
    * and masks back to 32 bits; e.g. crc 0x80000001 with value 0xFF gives shifted 0x100000002 plus
    * 1, then plus 0xFF, masked to 0x00000102.
    */
   private static long crcStep(long crc, int value) {
      long shifted = crc << 1;
      if(0x80000000L == (crc & 0x80000000L)) {
         ++shifted;
      }

      return (shifted + (value & 0xFF)) & 0xFFFFFFFFL;
   }

   /**
    * The header fields add up to hsize: 2 marker bytes, 4 bytes of the period start, 2 skipped, 3
    * bytes of that start divided by 3600, 3 skipped and 2 checksum bytes, for 16 in all.
    */
   private Segment buildPacket(int start, int index, Almanac.MemorySource src) {
      int hsize = 16;
      byte[] bytes = src.bytes;
      int total = hsize + bytes.length;
      long checksum = checksum(bytes);
      Segment s = new Segment(start + index * PAGE_SIZE, total, 0);
      GpsTimeUtils.TimeSpan p = src.getPeriod(true);
      byte[] head = new byte[]{(byte)0xA0, 0};
      s.write(head);
      s.writeLong(p.from, 4);
      s.advance(2);
      s.writeLong(p.from / 3600L, 3);
      s.advance(3);
      s.writeLong(checksum, 2);
      bytes = src.bytes;
      s.write(bytes, 0, bytes.length);
      return s;
   }

   /**
    * The i-th source goes to start + i * 4096; sources beyond the twelfth are ignored.
    */
   public List<Segment> buildPackets(int start, @NonNull List<Almanac.MemorySource> sources) {
      List<Segment> result = new ArrayList<Segment>();
      int count = Math.min(sources.size(), MAX_PAGES);

      for(int i = 0; i < count; ++i) {
         Almanac.MemorySource source = sources.get(i);
         Segment packet = buildPacket(start, i, source);
         if(packet != null) {
            result.add(packet);
         }
      }

      return result;
   }
}
