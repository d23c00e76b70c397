// Stand-in for XhsEmoticonsKeyboard's ImageBase (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): the URI forms of
// the keyboard's images.
package sj.keyboard.utils.imageloader;

public interface ImageBase {
    enum Scheme {
        DRAWABLE("drawable");

        private final String prefix;

        Scheme(String scheme) {
            prefix = scheme + "://";
        }

        public String toUri(String path) {
            return prefix + path;
        }

        /**
         * The path of a URI in this scheme, or null for another scheme.
         */
        public String crop(String uri) {
            return uri != null && uri.startsWith(prefix) ? uri.substring(prefix.length()) : null;
        }
    }
}
