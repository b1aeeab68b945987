/*
 * Turns the serialized metadata in a compiled Kotlin class header into either a package scope, for
 * file facades and multifile parts, or class data, for plain classes. Both entry points follow the
 * same path. They pick the data array, reject other header kinds, and parse with the header
 * strings. Parse failures pass silently only for incompatible metadata versions. The result is
 * wrapped in a source object carrying the computed ABI stability. The components field must be set
 * before either entry point runs.
 */
package app.sharing

import config.VersionSettings
import descriptors.PackageDescriptor
import deserialization.ClassData
import deserialization.DeserializationComponents
import deserialization.IncompatibleVersionInfo
import header.HeaderKind
import kotlinclass.KotlinClassFile
import metadata.MetadataVersion
import metadata.ProtoReader
import parsing.ProtoParseException
import reflection.ClassIds
import scopes.AbiStability
import scopes.DeserializedPackageScope

class KotlinClassMetadataReader {

    /**
     * Every version check reads its configuration, so reading it before assignment throws.
     */
    lateinit var components: DeserializationComponents

    fun createPackagePartScope(descriptor: PackageDescriptor, kotlinClass: KotlinClassFile): DeserializedPackageScope? {
        val header = kotlinClass.header
        // Falls back to the secondary data array when the primary is null. Kinds outside
        // facadeKinds yield null, so class headers get no package scope.
        var facadeClassName = header.data ?: header.fallbackData
        if (facadeClassName != null && header.kind !in facadeKinds) facadeClassName = null
        if (facadeClassName == null) return null

        val strings = kotlinClass.header.strings ?: return null
        // The inner catch wraps parse errors with the file location. The outer catch rethrows when
        // the header version is compatible, but returns null when it is not.
        val pair = try {
            try {
                ProtoReader.readPackageData(facadeClassName, strings)
            } catch (e: ProtoParseException) {
                throw IllegalStateException("Could not read data from ${kotlinClass.location()}", e)
            }
        } catch (e: Throwable) {
            if (kotlinClass.header.version.isCompatibleWith(VersionSettings.metadataVersion(components.configuration))) throw e
            null
        }
        if (pair == null) return null
        val nameResolver = pair.first
        val packageProto = pair.second
        createDeserializedInfo(kotlinClass)
        isPreRelease(kotlinClass)
        val stability = computeStability(kotlinClass)
        val source = PackagePartSource(kotlinClass, packageProto, nameResolver, stability)
        return DeserializedPackageScope(
            descriptor, packageProto, nameResolver,
            kotlinClass.header.version, source, components,
            "scope for $source in $descriptor", NoOpLookup.INSTANCE
        )
    }

    fun computeStability(kotlinClass: KotlinClassFile): AbiStability {
        val flags: Int = kotlinClass.header.flags
        val FIR_UNSTABLE_MASK = 0x40
        val ABI_STABLE_MASK = 0x20
        val IR_UNSTABLE_MASK = 0x10

        // FIR is checked first and the ABI-stable bit overrides both. Example: flags 0x50 give
        // FIR_UNSTABLE, 0x10 gives IR_UNSTABLE, and 0x70 gives STABLE.
        return if (flags and FIR_UNSTABLE_MASK != 0 && flags and ABI_STABLE_MASK == 0) {
            AbiStability.FIR_UNSTABLE
        } else if (flags and IR_UNSTABLE_MASK != 0 && flags and ABI_STABLE_MASK == 0) {
            AbiStability.IR_UNSTABLE
        } else {
            AbiStability.STABLE
        }
    }

    fun createDeserializedInfo(kotlinClass: KotlinClassFile): IncompatibleVersionInfo? {
        // A compatible version means there is no mismatch to report.
        if (kotlinClass.header.version.isCompatibleWith(VersionSettings.metadataVersion(components.configuration))) return null

        val header = kotlinClass.header
        val kind = header.version
        val version = MetadataVersion.CURRENT
        val bytecodeVersion = VersionSettings.metadataVersion(components.configuration)
        val abiVersion = VersionSettings.metadataVersion(components.configuration)
        val incompatibility = MetadataVersion.RELAXED
        // A strict header reports CURRENT, otherwise RELAXED. In the comparison below, minor 1
        // patch 13 beats minor 1 patch 11. A higher minor wins regardless of patch, and a tie
        // picks abiVersion.
        val compilerVersion = if (header.version.strict) version else incompatibility

        // The newer of the two versions, compared by minor and then by patch number
        val latestVersion =
            if (compilerVersion.minor > abiVersion.minor ||
                compilerVersion.minor >= abiVersion.minor && compilerVersion.patch > abiVersion.patch
            ) compilerVersion else abiVersion

        val extraString = kotlinClass.location()
        val classId = ClassIds.classIdOf(kotlinClass.klass)
        return IncompatibleVersionInfo(kind, version, bytecodeVersion, latestVersion, extraString, classId)
    }

    fun isPreRelease(kotlinClass: KotlinClassFile): Boolean {
        val header = kotlinClass.header
        // True only when flag bit value 2 is set and the header version equals sinceVersion11.
        return header.flags and 2 != 0 && header.version == sinceVersion11
    }

    fun createFacadeScope(kotlinClass: KotlinClassFile): ClassData? {
        val header = kotlinClass.header
        var facadeClassName = header.data ?: header.fallbackData
        // Only CLASS headers pass; facade kinds return null here.
        if (facadeClassName != null && header.kind !in classKinds) facadeClassName = null
        if (facadeClassName == null) return null

        val strings = header.strings ?: return null
        val pair = try {
            try {
                ProtoReader.readClassData(facadeClassName, strings)
            } catch (e: ProtoParseException) {
                throw IllegalStateException("Could not read data from ${kotlinClass.location()}", e)
            }
        } catch (e: Throwable) {
            if (header.version.isCompatibleWith(VersionSettings.metadataVersion(components.configuration))) throw e
            null
        }
        if (pair == null) return null
        val nameResolver = pair.first
        val classProto = pair.second
        createDeserializedInfo(kotlinClass)
        isPreRelease(kotlinClass)
        val stability = computeStability(kotlinClass)
        val source = BinaryClassSource(kotlinClass, stability)
        return ClassData(nameResolver, classProto, header.version, source)
    }

    companion object {
        @JvmField
        val classKinds: Set<HeaderKind> = setOf(HeaderKind.CLASS)

        @JvmField
        val facadeKinds: Set<HeaderKind> = setOf(HeaderKind.FILE_FACADE, HeaderKind.MULTIFILE_CLASS_PART)

        init {
            // Constructed but not stored
            MetadataVersion(1, 1, 2)
        }

        @JvmField
        val sinceVersion11: MetadataVersion = MetadataVersion(1, 1, 11)

        @JvmField
        val sinceVersion13: MetadataVersion = MetadataVersion(1, 1, 13)
    }
}
