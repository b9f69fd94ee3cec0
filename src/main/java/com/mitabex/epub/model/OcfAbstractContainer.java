/*
 * Holds the parsed contents of the files under META-INF of an OCF container, with one nested class
 * per file, each carrying that file's path in a PATH constant. The outer object always has a
 * Container, created with it, while every other part stays null until its setter supplies it, so
 * readers must check for null. Container and Encryption collect entries in lists that their
 * getters hand back directly, so entries are added through those getters. Manifest, Metadata,
 * Rights and Signatures carry nothing but their PATH.
 */
package com.mitabex.epub.model;

import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionSpread;

import java.util.ArrayList;
import java.util.List;

public class OcfAbstractContainer {
    /**
     * Created eagerly and given no setter, so getContainer never returns null and the same
     * instance is kept for this object's whole life.
     */
    private Container container = new Container();
    /**
     * Null until setEncryption is called, as are the fields below it.
     */
    private Encryption encryption;
    private Manifest manifest;
    private Metadata metadata;
    private Rights rights;
    private Signatures signatures;

    /**
     * Holds the layout and spread values for the display-options file under META-INF; null until
     * set.
     */
    private IbooksDisplayOptions ibooksDisplayOptions;

    public Container getContainer() {
        return container;
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public void setEncryption(Encryption encryption) {
        this.encryption = encryption;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public Rights getRights() {
        return rights;
    }

    public void setRights(Rights rights) {
        this.rights = rights;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures signatures) {
        this.signatures = signatures;
    }

    public IbooksDisplayOptions getIbooksDisplayOptions() {
        return ibooksDisplayOptions;
    }

    public void setIbooksDisplayOptions(IbooksDisplayOptions ibooksDisplayOptions) {
        this.ibooksDisplayOptions = ibooksDisplayOptions;
    }

    /**
    * OCF (META-INF/container.xml) 컨테이너 문서
    */
    public static class Container {
        public static String PATH = "META-INF/container.xml";

        /**
         * getRootfiles returns this list itself rather than a copy, so rootfiles are appended
         * through it and keep whatever order callers add them in.
         */
        private List<Rootfile> rootfiles = new ArrayList<Rootfile>();

        public List<Rootfile> getRootfiles() {
            return rootfiles;
        }

        public static class Rootfile {
            public static String MEDIA_TYPE = "application/oebps-package+xml";

            private String fullPath;
            /**
             * Defaults to 0 until setIndex is called, so a rootfile that is never given an index
             * reads as the first one.
             */
            private int index;

            /**
             * Only the path is taken here; the index has to be assigned afterwards with setIndex.
             */
            public Rootfile(String fullPath) {
                this.fullPath = fullPath;
            }

            public String getFullPath() {
                return fullPath;
            }

            /**
            * publication 정보가 들어있는 rootfile들 중에서의 index 값
            */
            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

        }

    }

    /**
    * OCF (META-INF/encryption.xml) 암호화 문서
    */
    public static class Encryption {
        public static String PATH = "META-INF/encryption.xml";

        /**
         * Starts empty, and as with rootfiles the getter exposes this live list for callers to
         * fill.
         */
        private List<FontObfuscation> fontObfuscations = new ArrayList<FontObfuscation>();

        public List<FontObfuscation> getFontObfuscations() {
            return fontObfuscations;
        }

        public static class FontObfuscation {
            /**
            * A URI referring to the obfuscated resource, as relative path
            */
            private String cipherReference;

            /**
             * This is the only way to set the reference and there is no setter, so each entry
             * keeps the reference it was built with.
             */
            public FontObfuscation(String cipherReference) {
                this.cipherReference = cipherReference;
            }

            public String getCipherReference() {
                return cipherReference;
            }

        }
    }

    /**
    * OCF (META-INF/manifest.xml) 문서
    */
    public static class Manifest {
        public static String PATH = "META-INF/manifest.xml";

    }

    /**
    * OCF (META-INF/metadata.xml) 문서
    */
    public static class Metadata {
        public static String PATH = "META-INF/metadata.xml";

    }

    /**
    * OCF (META-INF/rights.xml) 문서
    */
    public static class Rights {
        public static String PATH = "META-INF/rights.xml";

    }

    /**
    * OCF (META-INF/signatures.xml) 문서
    */
    public static class Signatures {
        public static String PATH = "META-INF/signatures.xml";

    }

    public static class IbooksDisplayOptions {
        public static String PATH = "META-INF/com.apple.ibooks.display-options.xml";

        /**
         * Both fields start from the enum defaults, so an options object built without reading any
         * values still reports a layout and a spread; the setters accept any value, null included.
         */
        private RenditionLayout renditionLayout = RenditionLayout.getDefault();
        private RenditionSpread renditionSpread = RenditionSpread.getDefault();

        public RenditionLayout getRenditionLayout() {
            return renditionLayout;
        }

        public void setRenditionLayout(RenditionLayout v) {
            renditionLayout = v;
        }

        public RenditionSpread getRenditionSpread() {
            return renditionSpread;
        }

        public void setRenditionSpread(RenditionSpread v) {
            renditionSpread = v;
        }

    }
}
