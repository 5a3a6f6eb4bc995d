/*
 * Returns the single DiscoveryFileSerializer object as the KSerializer for DiscoveryFile.
 */
package unnamed

import com.alravia.dbschema.ai.mcp.puppet.discovery.DiscoveryFile
import kotlinx.serialization.KSerializer

class DiscoveryFileCompanion {
  fun serializer(): KSerializer<DiscoveryFile> = DiscoveryFileSerializer
}
