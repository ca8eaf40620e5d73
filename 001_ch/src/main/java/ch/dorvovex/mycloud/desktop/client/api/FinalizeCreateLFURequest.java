/*
 * Bundles the data that closes a create transfer: user, transfer identifier, root and relative
 * path, total size, modification time, a whole-file MD5, the part list and a video facet. Every
 * field is final and is read only through getters. The no-argument constructor sets references to
 * null and both numbers to -1, so -1 marks an unset size or time; the full constructor stores its
 * arguments unchanged.
 */
package ch.dorvovex.mycloud.desktop.client.api;

import java.util.List;

public class FinalizeCreateLFURequest {

	private final String userid;
	private final String transferIdentifier;
	private final String root;
	private final String relativePath;
	private final long size;
	private final long modificationDateTime;
	private final String md5;
	/**
	 * Each element gives one part's index, size and MD5. Their order and completeness are exactly
	 * what the caller passed.
	 */
	private final List<FinalizeLFUPart> parts;
	private final VideoFacet videoFacet;

	public FinalizeCreateLFURequest() {
		this.userid = null;
		this.transferIdentifier = null;
		this.root = null;
		this.relativePath = null;
		this.size = -1;
		this.modificationDateTime = -1;
		this.md5 = null;
		this.parts = null;
		this.videoFacet = null;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show
	 * through getParts.
	 */
	public FinalizeCreateLFURequest(String userId, String transferIdentifier, String root, String relativePath, long size, long modificationDateTime, String md5, List<FinalizeLFUPart> finalizeLFUParts, VideoFacet videoFacet) {
		this.userid = userId;
		this.transferIdentifier = transferIdentifier;
		this.root = root;
		this.relativePath = relativePath;
		this.size = size;
		this.modificationDateTime = modificationDateTime;
		this.md5 = md5;
		this.parts = finalizeLFUParts;
		this.videoFacet = videoFacet;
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

	public long getSize() {
		return size;
	}

	public long getModificationDateTime() {
		return modificationDateTime;
	}

	public String getMd5() {
		return md5;
	}

	public List<FinalizeLFUPart> getParts() {
		return parts;
	}

	public VideoFacet getVideoFacet() {
		return videoFacet;
	}

	/**
	 * One part's index, size and MD5. The no-argument form uses -1 for index and size and null for
	 * the hash.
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
