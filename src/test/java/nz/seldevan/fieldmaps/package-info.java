/** Real image decoding and encoding for the photo jobs, in the tests and the start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package nz.seldevan.fieldmaps;

import org.robolectric.annotation.GraphicsMode;
