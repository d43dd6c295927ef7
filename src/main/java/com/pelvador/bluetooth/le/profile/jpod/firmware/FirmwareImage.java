/*
 * Collects firmware files into an ordered list of section groups and reshapes that list for a
 * target device before upload. addFile sorts files by name. Recognised section files become type-0
 * sections keyed by a derived fwType. Files named flash_<hex>.bin become type-1 sections at the
 * offset written in the name. addSection keeps type-0 groups ordered by fwType ahead of type-1
 * groups and packs type-1 sections that do not overlap into shared groups, and each Section's
 * group field has to equal its list index. applyProfile runs once the device UUID is known: it may
 * drop system_N sections, turn one flash section into a type-0 section, sort flash groups and
 * update flag 256.
 */
package com.pelvador.bluetooth.le.profile.jpod.firmware;

import android.text.TextUtils;

import app.util.Span;

import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.BleUuids;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FirmwareImage {
    // member fields
    private String version, language;
    /**
     * flags bit 256 is set or cleared by applyProfile to record whether a system section (fwType
     * 256) is present.
     */
    private int batBias, flags;

    /**
     * Outer order is group order; each inner list is one group, and the type of its first section
     * decides how addSection treats it. addSection and the removal methods never leave an inner
     * list empty.
     */
    private List<List<Section>> sections = new ArrayList<>();

    public Object tag;

    /**
     * One file-backed region: type 0 is a section file identified by fwType, type 1 is a flash
     * file placed at an explicit offset. group caches the index of the owning list in sections and
     * stays -1 until the section is added.
     */
    class Section {
        public final int type;
        public final int fwType;
        public final Span range; // 固件区域信息
        public final File file;
        public final String name; // 本地固件信息
        public int group;

        /**
         * Only type 0 keeps an fwType, and a zero fwType with a file is derived from the file name
         * through typeOf. The given Span is shortened in place to the file length, so a Span
         * shared with another Section changes for both.
         */
        private Section(int sectionType, int fwType, Span range, File file, String name) {
            this.type = sectionType;
            this.range = range;
            this.file = file;
            this.name = name;
            this.group = -1;
            if (sectionType == 0) {
                this.fwType = fwType == 0 && file != null ? FirmwareImage.typeOf(file.getName()) : fwType;
            } else {
                this.fwType = 0;
            }
            if (file != null) {
                range.length = (int) Math.min((long) range.length, file.length());
            }
        }

        /**
         * The range starts at offset and spans the whole file, and the name comes from the file.
         */
        public Section(int sectionType, int offset, File file) {
            this(sectionType, 0/* 指定固件包类型，无指定时为 0 */, new Span(offset, (int) file.length()), file, file.getName());
        }

        public String toString() {
            return "{type=" + this.type + ", fwType=" + this.fwType + ", offset=0x" + String.format("%08X", range.start) + ", length=" + this.range.length + ", name=" + this.name + ", batch=" + this.group + "}";
        }
    }

    public FirmwareImage() {
        this(null, null);
    }

    /**
     * Null arguments become empty strings, so getVersion and getLanguage never return null.
     */
    public FirmwareImage(String version, String language) {
        this.version = version == null ? "" : version; // 固件版本信息

        this.language = language == null ? "" : language;
    }

    private boolean addSection(Section section) {
        List<Section> batch = null;
        Span range = section.range;
        int index;
        // Type-0 sections each form a group of their own, and a second section with the same
        // fwType is rejected.
        if (section.type == 0) {
            if (findFirstOfType(section.fwType) != null) {
                return false;
            } else {
                batch = new ArrayList();
                batch.add(section);
                Iterator<List<Section>> iterator = this.sections.iterator();
                index = 0;
                // Walks the groups and stops before the first type-1 group or before the first
                // type-0 group with a larger fwType. Groups of any other type are stepped over.
                // Inserting 256 into [513, flash] gives [256, 513, flash].
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Section sec = iterator.next().get(0);
                    if (sec.type != 0) {
                        if (sec.type == 1) {
                            break;
                        }
                    } else if (section.fwType < sec.fwType) {
                        break;
                    }
                    index++;
                }

                this.sections.add(index, batch);
                // The insertion shifts every later group, so their cached group indexes must be
                // rewritten.
                reindexSections();
            }
        } else {
            // A flash section joins the first non-type-0 group it does not overlap and is appended
            // at that group's end. If there is none it opens a new group at the end of the list.
            index = 0;
            Iterator<List<Section>> iterator = this.sections.iterator();
            while (iterator.hasNext()) {
                List<Section> list = (List) iterator.next();
                if (list.get(0).type != 0 && !overlaps(range, list)) {
                    batch = list;
                    index = list.size();
                    break;
                }
            }
            if (batch == null) {
                batch = new ArrayList();
                batch.add(section);
                this.sections.add(batch);
            } else {
                batch.add(index, section);
            }
        }
        // Derived after insertion, because the type-0 branch can move batch away from the end.
        section.group = this.sections.indexOf(batch);

        return true;
    }

    private void reindexSections() {
        int count = this.sections.size();
        for (int idx = 0; idx < count; idx++) {
            for (Section sec : this.sections.get(idx)) {
                sec.group = idx;
            }
        }
    }

    /**
     * Maps a file name, in any case, to a section fwType. system.bin, rsc_sensor.bin and
     * rsc_sensor_ plus 12 hex digits give 256. system_N.bin with one or two digits gives 513 + N,
     * so system_7.bin gives 520. Every other name gives 0, meaning it is not a section file.
     */
    static int typeOf(String fileName) {
        String lower = fileName.toLowerCase(Locale.US);
        if (lower.equals("system.bin") || lower.equals("rsc_sensor.bin") || lower.matches("^rsc_sensor_[0-9a-f]{12}\\.bin$")) {
            return 256;
        }
        if (lower.matches("^system_([0-9]|[0-9][0-9])\\.bin$")) {
            return (512 + 1) + Integer.valueOf(lower.split("[_\\.]+")[1]).intValue();
        }
        return 0;
    }

    /**
     * Returns the first section in group order with the given type whose fwType and start both
     * match. A value of -1 for fwType or offset acts as a wildcard.
     */
    private Section findSection(int sectionType, int fwType, int offset) {
        boolean typeMatch = false, offsetMatch = false;
        for (List<Section> list : this.sections) {
            for (Section sec : list) {
                if (sectionType == sec.type) {
                    if (fwType == -1 || fwType == sec.fwType) {
                        typeMatch = true;
                    } else {
                        typeMatch = false;
                    }
                    if (offset == -1 || offset == sec.range.start) {
                        offsetMatch = true;
                    } else {
                        offsetMatch = false;
                    }
                    if (!(typeMatch && offsetMatch)) {
                    } else {
                        return sec;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tests only the first and last byte of region against each section's range using
     * Span.contains. A region that sits inside a batch section or straddles one of its ends counts
     * as overlapping.
     */
    private static boolean overlaps(Span region, List<Section> batch) {
        int startPos = region.start;
        int endPos = (startPos + region.length) - 1;
        for (Section sec : batch) {
            if (sec.range.contains(startPos) || sec.range.contains(endPos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSectionFile(String fileName) {
        return !TextUtils.isEmpty(fileName) && typeOf(fileName) != 0;
    }

    public static boolean isFlashFile(String fileName) {
        return parseFlashName(fileName, null);
    }

    /**
     * Accepts flash_ plus exactly eight hex digits plus .bin, in any case, and stores the hex
     * value in data[0] when data has room. For example flash_00010000.bin stores 65536.
     */
    public static boolean parseFlashName(String fileName, long[] data) {
        if (!TextUtils.isEmpty(fileName) && fileName.matches("^(?i)flash_[0-9a-f]{8}\\.bin$")) {
            if (!(data == null || data.length <= 0)) {
                data[0] = (long) Integer.valueOf(fileName.split("[_\\.]+")[1], 16).intValue();
            }
            return true;
        }
        return false;
    }

    /**
     * Scans batch in order and returns the first section after sec whose type bit (1 << type) is
     * set in typeMask. A null sec means from the start. When sec is present but not in batch, the
     * result is null.
     */
    static Section findNextMatching(Section sec, int typeMask, List<Section> batch) {
        boolean reached = sec == null ? true : false;
        for (Section section : batch) {
            if (section == sec) {
                reached = true;
            } else if (reached && (typeMask & (1 << section.type)) != 0) {
                return section;
            }
        }
        return null;
    }

    /**
     * Uses the cached group index to find the owning list and drops that list if it becomes empty.
     * Other sections' group fields are not renumbered here, and applyProfile renumbers them at its
     * end.
     */
    private boolean removeSection(Section sec) {
        if (sec.group < 0 || sec.group >= this.sections.size()) {
            return false;
        }
        List<Section> subsections = this.sections.get(sec.group);
        if (!subsections.remove(sec)) {
            return false;
        }
        if (subsections.size() == 0) {
            this.sections.remove(subsections);
        }

        return true;
    }

    /**
     * fwType <= 0 matches every section of the given type; otherwise it is compared with the
     * section's fwType masked by 0xFF00. With 512, system_N sections (513 to 612) and the promoted
     * 512 section are removed, while 256 is kept.
     */
    private void removeSections(int type, int fwType) {
        int group = 0;

        for (List<Section> groups : this.sections) {
            Iterator<Section> iterator = groups.iterator();
            while (iterator.hasNext()) {
                Section section = iterator.next();
                if (type == section.type && (fwType <= 0 || fwType == (section.fwType & 65280))) {
                    iterator.remove();
                }
            }
        }
        Iterator<List<Section>> iterator2 = this.sections.iterator();
        boolean isEmpty = false;
        while (iterator2.hasNext()) {
            List<Section> next = iterator2.next();
            if (next.size() == 0) {
                iterator2.remove();
                isEmpty = true;
            }
        }
        // Group indexes are renumbered only when a group was removed. Removing sections from a
        // group that survives does not move any group.
        if (isEmpty) {
            while (true) {
                int i = group;
                if (i >= this.sections.size()) {
                    break;
                }
                for (Section section : this.sections.get(i)) {
                    section.group = i;
                }
                group = i + 1;
            }
        }
    }

    /**
     * Accepts only readable regular files, and the name decides the kind. Section files are
     * limited to 4194304 bytes. Flash files take their offset from the name and must pass a
     * Span.contains check against a 4194304-byte window starting at 0.
     */
    public boolean addFile(File file) {
        if (!file.exists() || !file.canRead() || !file.isFile()) {
            return false;
        }
        long[] flashInfos = new long[]{-1};
        String filename = file.getName();
        if (isSectionFile(filename)) {
            if (file.length() > 4194304L) {
                return false;
            }
            return addSection(new Section(0, 0, file));
        } else if (!parseFlashName(filename, flashInfos)) {
            return false;
        } else {
            int offset = (int) flashInfos[0];
            if (new Span(offset, (int) file.length()).contains(new Span(0, 4194304))) {
                return addSection(new Section(1, offset, file));
            }
            return false;
        }
    }

    /**
     * The fwType of the first type-0 section in a group, or 0 if the group holds only flash
     * sections.
     */
    int findBaseAddress(List<Section> list) {
        for (Section section : list) {
            if (section.type == 0) {
                return section.fwType;
            }
        }
        return 0;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getBatBias() {
        return this.batBias;
    }

    /**
     * Keeps groups that have a type-0 section, in order. A mask of -1 keeps all of them. Otherwise
     * the base fwType masked by 0xFF00 must equal the mask, so 512 selects system_N groups and 256
     * selects the system.bin group.
     */
    List<List<Section>> groupSections(int typeFilterMask) {
        List<List<Section>> list = new ArrayList(this.sections.size());
        for (List<Section> sections : this.sections) {
            int baseAddress = findBaseAddress(sections);
            if (baseAddress != 0 && (typeFilterMask == -1 || typeFilterMask == (baseAddress & 65280))) {
                list.add(sections);
            }
        }
        return list;
    }

    Section findFirstSection() {
        return findSection(0, -1, -1);
    }

    Section findFirstOfType(int fwType) {
        return findSection(0, fwType, -1);
    }

    /**
     * Flattens all groups in order so the search can continue from one group into the next.
     */
    Section findNext(Section sec, int typesMask) {
        List<Section> sections = new ArrayList();
        for (List<Section> list : this.sections) {
            sections.addAll(list);
        }
        return findNextMatching(sec, typesMask, sections);
    }

    /**
     * Depends on sec.group being current; a stale index returns the wrong list or throws.
     */
    List<Section> sectionGroup(Section sec) {
        return sec != null ? this.sections.get(sec.group) : null;
    }

    public boolean isEmpty() {
        for (List<Section> list : this.sections) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Sums range lengths, which are already clamped to file sizes, across all groups.
     */
    public int totalLength() {
        int length = 0;
        for (List<Section> list : this.sections) {
            for (Section sec : list) {
                length += sec.range.length;
            }
        }
        return length;
    }

    public String toString() {
        return "{flags=0x" + Integer.toHexString(this.flags) + ", batBias=" + this.batBias + ", version=" + this.version + ", language=" + this.language + ", sections=[" + Arrays.deepToString(this.sections.toArray()) + "]}";
    }

    /**
     * Adjusts the image for the device with the given UUID. It has to run after all files are
     * added, because it looks up sections by type and offset.
     */
    void applyProfile(UUID uuid, boolean fragmentedOta, boolean reset) {
        // For a non-null UUID that BleUuids does not know, and unless BleSupport.isForced, all
        // system_N sections are dropped.
        if (!(uuid == null || BleSupport.isForced() || BleUuids.isKnown(uuid))) {
            removeSections(0, 512);
        }
        int baseAddressOffset;
        final int baseAddressOffset2;
        // The UUID chooses the flash offset treated as the base image: 720896, 131072, or 65536 by
        // default.
        if (BleUuids.FIRST_UUID.equals(uuid)) {
            baseAddressOffset = 720896;
        } else if (BleUuids.SECOND_UUID.equals(uuid) || BleUuids.THIRD_UUID.equals(uuid) || BleUuids.FOURTH_UUID.equals(uuid) || BleUuids.FIFTH_UUID.equals(uuid)) {
            baseAddressOffset = 131072;
        } else {
            baseAddressOffset = 65536;
        }
        baseAddressOffset2 = baseAddressOffset;

        Section systemSection = findFirstOfType(256);
        Section baseSection = findSection(1, 0, baseAddressOffset2);
        // A flash section starting exactly at that offset becomes a type-0 section with fwType 512
        // when fragmentedOta is set or a system section exists. It reuses the same range, file and
        // name.
        if (!(baseSection == null || (!fragmentedOta && systemSection == null))) {
            removeSection(baseSection);
            baseSection = new Section(0, 512, baseSection.range, baseSection.file, baseSection.name);
            if (systemSection != null) {
                // Appended to the system section's group, so that group's base fwType stays 256.
                sectionGroup(systemSection).add(baseSection);
                baseSection.group =  systemSection.group;
            } else {
                addSection(baseSection);
            }
        }
        // Sections of different types are ordered by whether the first one is type 2. Sections
        // with the same start are ordered shorter first. The section at the base offset goes last,
        // and the rest go by ascending start.
        class SectionComparator implements Comparator<Section> {
            SectionComparator() {
            }

            public int compare(Section s1, Section s2) {
                if (s1.type != s2.type) {
                    return s1.type != 2 ? 1 : -1;
                } else {
                    if (s1.range.start == s2.range.start) {
                        return s1.range.length - s2.range.length;
                    } else if (s1.range.start == baseAddressOffset2) {
                        return 1;
                    } else {
                        if (s2.range.start == baseAddressOffset2) {
                            return -1;
                        } else {
                            return s1.range.start - s2.range.start;
                        }
                    }
                }
            }
        }
        // Only flash-only groups with more than one section are sorted.
        for (List<Section> section : this.sections) {
            if (findBaseAddress(section) == 0 && section.size() > 1) {
                Collections.sort(section, new SectionComparator());
            }
        }
        // Needed because removeSection and the direct group add above leave group fields stale.
        reindexSections();

        // -257 clears only bit 256.
        this.flags = systemSection != null ? this.flags | 256 : this.flags & -257;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getVersion() {
        return this.version;
    }
}
