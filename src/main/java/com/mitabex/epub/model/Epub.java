/*
 * Holds one EPUB publication: its storage fields (database id and version, key, file, unzip and
 * encoded paths), its OCF container and its list of package documents, and answers Dublin Core
 * metadata queries from the first package document. Every metadata getter and getCoverHref go
 * through getFirstPackageDocument, so they all return null until a PackageDocument has been added
 * to the list returned by getPackageDocuments. The container and the list are created with the
 * object and have no setters, so callers fill them in place through the getters.
 */
package com.mitabex.epub.model;

import com.mitabex.epub.model.PackageDocument.Metadata.DcmesElement.Name;

import java.util.ArrayList;
import java.util.List;

// EPUB 모델객체
public class Epub {
	private long dbId;
	private int dbVersion;
	private String key;
	private String filePath;
	private String unzipPath;
	/**
	 * Created with the object so getOcfAbstractContainer returns a usable instance for a new Epub.
	 */
	private OcfAbstractContainer ocfAbstractContainer = new OcfAbstractContainer();
    private List<PackageDocument> packageDocuments = new ArrayList<PackageDocument>();
    private String encodedFilePath;
    
    /**
     * The key is set only here and has no setter, so an Epub keeps the key it was built with.
     */
    public Epub(String key) {
        this.key = key;
    }
    
    public long getDbId() {
		return dbId;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	public int getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}

	public String getKey() {
        return key;
    }

	public void setEncodedFilePath(String encodedFilePath) {
		this.encodedFilePath = encodedFilePath;
	}

	public OcfAbstractContainer getOcfAbstractContainer() {
        return ocfAbstractContainer;
    }

    public List<PackageDocument> getPackageDocuments() {
        return packageDocuments;
    }

    /**
     * Only index 0 is consulted; later package documents in the list are ignored by the metadata
     * getters and getCoverHref.
     */
    public PackageDocument getFirstPackageDocument() {
    	return packageDocuments != null && packageDocuments.size() > 0 ? packageDocuments.get(0) : null;
    }

    public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
    
    public void setUnzipPath(String unzipPath) {
		this.unzipPath = unzipPath;
	}

	public String getUnzipPath() {
		return unzipPath;
	}
    
    public String getEncodedFilePath() {
		return encodedFilePath;
	}

	public String getIdentifier() {
        return getDcmesFirstValue(Name.IDENTIFIER);
    }

    public String getTitle() {
        return getDcmesFirstValue(Name.TITLE);
    }

    public String getLangauge() {
    	return getDcmesFirstValue(Name.LANGUAGE);
    }

    public String getContributor() {
        return getDcmesFirstValue(Name.CONTRIBUTOR);
    }

    public String getCreator() {
        return getDcmesFirstValue(Name.CREATOR);
    }

    public String getDate() {
        return getDcmesFirstValue(Name.DATE);
    }

    public String getDescription() {
        return getDcmesFirstValue(Name.DESCRIPTION);
    }

    public String getFormat() {
        return getDcmesFirstValue(Name.FORMAT);
    }

    public String getPublisher() {
        return getDcmesFirstValue(Name.PUBLISHER);
    }

    public String getRelation() {
        return getDcmesFirstValue(Name.RELATION);
    }

    public String getRights() {
        return getDcmesFirstValue(Name.RIGHTS);
    }

    public String getSource() {
        return getDcmesFirstValue(Name.SOURCE);
    }

    public String getSubject() {
        return getDcmesFirstValue(Name.SUBJECT);
    }

    public String getType() {
        return getDcmesFirstValue(Name.TYPE);
    }

    public String getCoverHref() {
        PackageDocument pd = getFirstPackageDocument();
        if (pd == null) return null;
        return pd.getCoverHref();
    }

    /**
     * Shared path for the Dublin Core getters: null when no package document exists, otherwise
     * whatever the first package document returns for that element name.
     */
    private String getDcmesFirstValue(Name name) {
        PackageDocument pd = getFirstPackageDocument();
        if (pd == null) return null;
        return pd.getDcmesFirstValue(name);
    }

}
