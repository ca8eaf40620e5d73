/*
 * Bundles the data that closes a modify transfer of an existing file: user, transfer identifier,
 * root and relative path, the old and new size and modification time, a whole-file MD5, the part
 * list and a video facet. Every field is final. The no-argument constructor sets references to
 * null and all four numbers to -1, while the full constructor stores its arguments unchanged,
 * keeping the caller's list reference.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import java.util.List;

public class FinalizeModifyLFURequest {

	private final String userid;
	private final String transferIdentifier;
	private final String root;
	private final String relativePath;
	/**
	 * Old and new values are separate longs passed in the order old size, old time, new size, new
	 * time. Swapping arguments in a call compiles silently and exchanges the values.
	 */
	private final long oldSize;
	private final long oldModificationDateTime;
	private final long newSize;
	private final long newModificationDateTime;
	private final String md5;
	private final List<FinalizeLFUPart> parts;
	private final VideoFacet videoFacet;

	public FinalizeModifyLFURequest() {
		this.userid = null;
		this.transferIdentifier = null;
		this.root = null;
		this.relativePath = null;
		this.oldSize = -1;
		this.newSize = -1;
		this.oldModificationDateTime = -1;
		this.newModificationDateTime = -1;
		this.md5 = null;
		this.parts = null;
		this.videoFacet = null;
	}

	public FinalizeModifyLFURequest(String userid, String transferIdentifier, String root, String relativePath,
									long oldSize, long oldModificationDateTime, long newSize, long newModificationDateTime,
									String md5, List<FinalizeLFUPart> parts, VideoFacet videofacet) {
		this.userid = userid;
		this.transferIdentifier = transferIdentifier;
		this.root = root;
		this.relativePath = relativePath;
		this.oldSize = oldSize;
		this.oldModificationDateTime = oldModificationDateTime;
		this.newSize = newSize;
		this.newModificationDateTime = newModificationDateTime;
		this.md5 = md5;
		this.parts = parts;
		this.videoFacet = videofacet;
	}

	public String getUserid() {
		return userid;
	}

	public String getTransferIdentifier() {
		return transferIdentifier;
	}

	public String getRoot() {
		return root;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public long getOldSize() {
		return oldSize;
	}

	public long getOldModificationDateTime() {
		return oldModificationDateTime;
	}

	public long getNewSize() {
		return newSize;
	}

	public long getNewModificationDateTime() {
		return newModificationDateTime;
	}

	public String getMd5() {
		return md5;
	}

	public List<FinalizeLFUPart> getParts() {
		return parts;
	}

	/**
	 * Has the same shape as the create request's part type but is a separate class, so parts
	 * cannot be passed between the two requests without copying. Its no-argument form uses -1 and
	 * null.
	 */
	public static class FinalizeLFUPart {
		private final int index;
		private final long size;
		private final String md5;

		public FinalizeLFUPart() {
			this.index = -1;
			this.size = -1;
			this.md5 = null;
		}

		public FinalizeLFUPart(int index, long size, String md5) {
			this.index = index;
			this.size = size;
			this.md5 = md5;
		}

		public int getIndex() {
			return index;
		}

		public long getSize() {
			return this.size;
		}

		public String getMd5() {
			return this.md5;
		}
	}
}
