package com.pelvador.ilib.backup;

/**
 * One file or folder on Google Drive as the backup screens list it. getId is the title the app
 * gives the item (Drive's "name"), which the screens show and match; getName is Drive's own file
 * id, which downloads, updates and parent links use.
 */
public class DriveItem {
    private final String id;
    private final String name;
    private final String parentId;
    private final String mimeType;
    private final boolean starred;

    public DriveItem(String id, String name, String parentId, String mimeType, boolean starred) {
        this.id = id;
        this.name = name;
        this.parentId = parentId != null ? parentId : "";
        this.mimeType = mimeType != null ? mimeType : "";
        this.starred = starred;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isFolder() {
        return "application/vnd.google-apps.folder".equals(mimeType);
    }

    @Override
    public String toString() {
        return "{title=" + id + ", driveId=" + name + ", parent=" + parentId + ", mimeType=" + mimeType + "}";
    }
}
