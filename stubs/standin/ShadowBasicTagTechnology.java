// Part of the NFC tag's stand-in: Robolectric's own shadow of BasicTagTechnology never marks a tag
// connected, so this empty one, named in robolectric.properties, lets the real NfcA code run
// against SimulatedTag.
package standin;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology {
}
