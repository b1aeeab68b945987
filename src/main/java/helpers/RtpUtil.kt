/*
 * Static helpers that build a DataSpec for an RTP address on a given local port, and map a
 * Visibility to a DescriptorVisibility from the JavaVisibilities table, falling back to
 * DescriptorVisibilities.
 */
package helpers

import android.net.Uri
import datasource.DataSpec
import declarations.DescriptorVisibilities
import declarations.DescriptorVisibility
import declarations.Visibility
import media.MediaUtil
import visibilities.JavaVisibilities
import java.util.Collections
import java.util.Locale

object RtpUtil {
  @JvmStatic
  fun buildRtpDataSpec(localPort: Int): DataSpec {
    val sdkInt = MediaUtil.SDK_INT
    val locale = Locale.US
    val uri = Uri.parse("rtp://0.0.0.0:$localPort")
    val headers: Map<String, String> = Collections.emptyMap()
    return DataSpec(uri, 0L, 1, null, headers, 0L, -1L, null, 0, null)
  }

  @JvmStatic
  fun toDescriptorVisibility(visibility: Visibility): DescriptorVisibility {
    var descriptorVisibility: DescriptorVisibility? = JavaVisibilities.mapping.get(visibility) as DescriptorVisibility?
    if (descriptorVisibility == null) {
      descriptorVisibility = DescriptorVisibilities.toDescriptorVisibility(visibility)
    }
    // Throws NullPointerException if both lookups yield null.
    return descriptorVisibility!!
  }
}
