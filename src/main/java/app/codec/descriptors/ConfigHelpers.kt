/*
 * Static helpers shared across camera, media and location code. The first group glues prefixes,
 * numbers and suffixes into strings. The second is a set of typed getters over option-keyed config
 * objects: o0 is called with a fallback value and u without one, and the result is cast to the
 * expected type, so a stored value of another type surfaces as ClassCastException at the cast. The
 * third is a config merge in which base options overwrite override options, with SelectionSettings
 * merged field by field. The last translates a flash state into EXIF attributes. No helper keeps
 * state between calls.
 */
package app.codec.descriptors

import android.content.Context
import android.location.LocationManager
import android.util.Range
import androidx.camera.core.impl.B0_2
import androidx.camera.core.impl.J0_2
import androidx.camera.core.impl.P
import androidx.camera.core.impl.S_2
import androidx.camera.core.impl.T_2
import androidx.camera.core.impl.U0
import androidx.camera.core.impl.W0_2
import androidx.camera.core.impl.c_2
import androidx.camera.core.impl.f0_2
import androidx.camera.core.impl.h0_2
import androidx.camera.core.impl.p0_2
import androidx.camera.core.impl.u0_2
import androidx.camera.core.impl.w_2
import androidx.camera.core.impl.x_2
import androidx.camera.core.internal.compat.quirk.SurfaceProcessingQuirk
import app.dispatch2.DispatchAdapter
import executors.DefaultExecutor
import exif.ExifWriter
import filters.SelectionFilter
import flags.FlagSet
import holders.Sample
import holders.ValueQuad
import java.util.concurrent.Executor
import kotlin.jvm.internal.Intrinsics
import mediaevents.MediaDispatcher
import mediaformat.MediaPayload
import outputs.OutputSpec
import profiles.RangeProfile
import quirks.QuirkRegistry
import selection.PrimaryRule
import selection.SecondaryRule
import selection.SelectionSettings
import targets.ExecutorConfig
import targets.NamedConfig
import util.Logger

object ConfigHelpers {
    @JvmStatic
    fun appendLong(l: Long, prefix: String): String {
        // The result is prefix followed by the decimal digits of l. For example, ("id=", 42) gives
        // "id=42".
        val sb = StringBuilder(prefix)
        sb.append(l)
        return sb.toString()
    }

    @JvmStatic
    fun appendCanonicalName(cls: Class<*>, sb: StringBuilder): String {
        // This appends into the caller's builder, so the name stays there for later appends. The
        // returned string is only a snapshot. A null canonicalName, as for anonymous or local
        // classes, is appended as the text "null".
        sb.append(cls.canonicalName)
        return sb.toString()
    }

    @JvmStatic
    fun concatIntPair(prefix: String, a: Int, b: Int, separator: String?): String {
        // For example, ("size ", 3, "x", 4) gives "size 3x4". A null separator is written as
        // "null".
        val sb = StringBuilder(prefix)
        sb.append(a)
        sb.append(separator)
        sb.append(b)
        return sb.toString()
    }

    @JvmStatic
    fun concatMixedPair(prefix: String, a: Int, middle: String?, b: Int, suffix: String?): String {
        // For example, ("r", 1, "-", 2, ")") gives "r1-2)".
        val sb = StringBuilder(prefix)
        sb.append(a)
        sb.append(middle)
        sb.append(b)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic
    fun concatBuilder(prefix: String, suffix: String?): String {
        val sb = StringBuilder(prefix)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic
    fun concatThree(first: String?, second: String?, third: String?): String {
        // Kotlin's nullable String plus renders each null part as "null". For example, ("a", null,
        // "b") gives "anullb".
        return first + second + third
    }

    @JvmStatic
    fun appendIntAndString(sb: StringBuilder, value: Int, suffix: String?): String {
        // This mutates the builder passed in, and the value and suffix remain in it after the
        // call.
        sb.append(value)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic
    fun appendLongAndString(sb: StringBuilder, value: Long, suffix: String?): String {
        sb.append(value)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic
    fun appendTwoStrings(sb: StringBuilder, a: String?, b: String?): String {
        sb.append(a)
        sb.append(b)
        return sb.toString()
    }

    @JvmStatic
    fun newBuilderWith(entryName: String?): StringBuilder {
        // This returns the builder rather than a string, so callers can keep appending before
        // converting.
        val sb = StringBuilder()
        sb.append(entryName)
        return sb
    }

    @JvmStatic
    fun newBuilderWithTwo(a: String?, b: String?): StringBuilder {
        val sb = StringBuilder()
        sb.append(a)
        sb.append(b)
        return sb
    }

    @JvmStatic
    fun checkedBuilder(value: String?, expression: String, base: String): StringBuilder {
        // value is only checked and never appears in the result. A null value throws
        // NullPointerException naming expression; otherwise a fresh builder seeded with base is
        // returned.
        Intrinsics.checkNotNullExpressionValue(value, expression)
        return StringBuilder(base)
    }

    @JvmStatic
    fun wrapAndDispatch(payload: MediaPayload?, dispatcher: MediaDispatcher) {
        dispatcher.dispatch(androidx.media3.common.b_2(payload))
    }

    @JvmStatic
    fun throwClassCast(target: Any?) {
        // This never returns normally; every call throws, whatever target is.
        throw ClassCastException()
    }

    @JvmStatic
    fun appendFourStrings(sb: StringBuilder, a: String?, b: String?, c: String?, d: String?) {
        sb.append(a)
        sb.append(b)
        sb.append(c)
        sb.append(d)
    }

    @JvmStatic
    fun getBooleanChecked(flags: FlagSet, idx: Int, label: String): Boolean {
        // The flag must be non-null, or a NullPointerException naming label is thrown. It must
        // also be a Boolean, or the cast throws ClassCastException.
        val value = flags.flagAt(idx)
        Intrinsics.checkNotNullExpressionValue(value, label)
        return value as Boolean
    }

    @JvmStatic
    fun concatPlain(label: String?, value: String?): String {
        return label + value
    }

    @JvmStatic
    fun concatBuilderThree(prefix: String, middle: String?, suffix: String?): String {
        val sb = StringBuilder(prefix)
        sb.append(middle)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic
    fun requireNull(obj: Any?) {
        // Only null passes. Any non-null argument throws ClassCastException.
        if (obj != null) {
            throw ClassCastException()
        }
    }

    /**
     * Merges two configs. Config priority takes effect in the overlapping part.
     *
     * @param baseConfig     The preferred config.
     * @param overrideConfig The non-preferred config.
     * @return A merged config with the value from baseConfig of the same key for conflicting keys.
     */
    @JvmStatic
    fun mergeConfigs(baseConfig: T_2?, overrideConfig: T_2?): u0_2 {
        // When both inputs are null, the static u0_2.c is returned without building anything.
        if (baseConfig == null && overrideConfig == null) {
            return u0_2.c
        }

        // The builder starts from overrideConfig through p0_2.d, or from p0_2.c() when there is
        // none. Every base option is then written into it by mergeOptionValue, so on a key present
        // in both, the base value is the one left in the builder.
        val configBuilder: p0_2 = if (overrideConfig != null) {
            p0_2.d(overrideConfig)
        } else {
            p0_2.c()
        }

        if (baseConfig != null) {
            @Suppress("UNCHECKED_CAST")
            for (option: c_2 in baseConfig.x() as Set<c_2>) {
                mergeOptionValue(configBuilder, overrideConfig, baseConfig, option)
            }
        }

        return u0_2.a(configBuilder)
    }

    @JvmStatic
    fun mergeOptionValue(configBuilder: p0_2, overrideConfig: T_2?, baseConfig: T_2, option: c_2) {
        // The h0_2.h0 option holds SelectionSettings, which are combined field by field instead of
        // being replaced. Note the local names: newSettings is read from baseConfig, and
        // baseSettings is read from overrideConfig.
        if (option == h0_2.h0) {
            var newSettings: SelectionSettings? = baseConfig.o0(option, null) as SelectionSettings?
            val baseSettings = overrideConfig?.o0(option, null) as SelectionSettings?
            val priority: S_2 = baseConfig.n0(option)

            // If the base config has no settings, the override's settings are written as they are,
            // possibly null.
            if (newSettings == null) {
                newSettings = baseSettings
            } else if (baseSettings != null) {
                // The quad starts with the override's fields, and each set field of the base
                // replaces its slot. Null rules and a mode of 0 count as unset. For example, base
                // {P1, null, null, 0} and override {P2, S2, F2, 3} merge to {P1, S2, F2, 3}.
                val settingsBuilder = ValueQuad()
                settingsBuilder.first = baseSettings.primaryRule
                settingsBuilder.second = baseSettings.secondaryRule
                settingsBuilder.third = baseSettings.filter
                settingsBuilder.count = baseSettings.mode

                val primaryRule = newSettings.primaryRule
                if (primaryRule != null) {
                    settingsBuilder.first = primaryRule
                }
                val secondaryRule = newSettings.secondaryRule
                if (secondaryRule != null) {
                    settingsBuilder.second = secondaryRule
                }
                val filter = newSettings.filter
                if (filter != null) {
                    settingsBuilder.third = filter
                }
                val mode = newSettings.mode
                if (mode != 0) {
                    settingsBuilder.count = mode
                }

                newSettings = SelectionSettings(
                    settingsBuilder.first as PrimaryRule?,
                    settingsBuilder.second as SecondaryRule?,
                    settingsBuilder.third as SelectionFilter?,
                    settingsBuilder.count
                )
            }
            // The merged value is stored with the base config's priority for this option, even
            // when most fields came from the override.
            configBuilder.e(option, priority, newSettings)
        } else {
            val priority = baseConfig.n0(option)
            // Every other option is copied from the base config with the base priority,
            // overwriting whatever the override put there.
            configBuilder.e(option, priority, baseConfig.u(option))
        }
    }

    @JvmStatic
    fun hasSurfaceProcessingQuirk(registry: QuirkRegistry): Boolean {
        @Suppress("UNCHECKED_CAST")
        val quirks = registry.findAll(SurfaceProcessingQuirk::class.java) as ArrayList<SurfaceProcessingQuirk>
        // This returns true at the first quirk whose b() is true. It returns false when no
        // SurfaceProcessingQuirk is registered or none reports true.
        for (quirk in quirks) {
            if (quirk.b()) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers are queried, and either one being enabled is enough to return true.
        val gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gps || network
    }

    @JvmStatic
    fun containsOption(b0: B0_2, option: c_2): Boolean {
        // This looks up the option in the config obtained from b0.n() rather than on b0 itself, as
        // do the other B0_2 helpers below.
        return b0.n().b(option)
    }

    @JvmStatic
    fun addListener(b0: B0_2, listener: DispatchAdapter) {
        val config = b0.n()
        config.L(listener)
    }

    @JvmStatic
    fun getCallbackExecutor(config: ExecutorConfig, defaultExecutor: DefaultExecutor): Executor? {
        // defaultExecutor is passed as the fallback for ExecutorConfig.executorOption.
        val cb = config.o0(ExecutorConfig.executorOption, defaultExecutor)
        return cb as Executor?
    }

    @JvmStatic
    fun getUseCaseDefault(u0: U0): W0_2? {
        // This uses u, with no fallback, unlike the o0-based getters around it.
        val config = u0.u(U0.r0)
        return config as W0_2?
    }

    @JvmStatic
    fun getOptionalStreamConfig(u0: U0): P? {
        // null is the fallback here, so an absent option yields null.
        val config = u0.o0(U0.k0, null)
        return config as P?
    }

    @JvmStatic
    fun getRequiredJ0(u0: U0): J0_2? {
        val config = u0.u(U0.j0)
        return config as J0_2?
    }

    @JvmStatic
    fun getOptionalJ0(u0: U0): J0_2? {
        // This reads the same U0.j0 option as getRequiredJ0 but through o0 with a null fallback.
        val config = u0.o0(U0.j0, null)
        return config as J0_2?
    }

    @JvmStatic
    fun getOrDefaultB(u0: U0): RangeProfile {
        // RangeProfile.DEFAULT is the fallback, and the cast is to a non-null type.
        val config = u0.o0(f0_2.V, RangeProfile.DEFAULT)
        return config as RangeProfile
    }

    @JvmStatic
    fun getConfigOption(b0: B0_2, option: c_2): S_2? {
        val config = b0.n()
        return config.n0(option)
    }

    @JvmStatic
    fun getIntOptionS(u0: U0): Int {
        // The fallback is 0, so an absent option reads as 0 instead of failing the Int cast.
        val config = u0.o0(U0.s0, 0)
        return config as Int
    }

    @JvmStatic
    fun getAllOptionsFor(b0: B0_2, option: c_2): Set<*>? {
        val config = b0.n()
        return config.G(option)
    }

    @JvmStatic
    fun getSizeOption(u0: U0): OutputSpec? {
        val config = u0.o0(U0.l0, null)
        return config as OutputSpec?
    }

    @JvmStatic
    fun getIntOptionN(u0: U0): Int {
        val config = u0.o0(U0.n0, 0)
        return config as Int
    }

    @JvmStatic
    fun getRangeOption(u0: U0, default: Range<*>?): Range<*>? {
        val config = u0.o0(U0.o0, default)
        return config as Range<*>?
    }

    @JvmStatic
    fun getStringOption(namedConfig: NamedConfig, default: String?): String? {
        val config = namedConfig.o0(NamedConfig.nameOption, default)
        return config as String?
    }

    @JvmStatic
    fun getStringRequired(u0: U0): String? {
        val config = u0.u(NamedConfig.nameOption)
        return config as String?
    }

    @JvmStatic
    fun getIntOptionT(u0: U0): Int {
        val config = u0.o0(U0.t0, 0)
        return config as Int
    }

    @JvmStatic
    fun getBooleanOptionQ(u0: U0): Boolean {
        // The fallback is false, so an absent flag reads as false.
        val config = u0.o0(U0.q0, false)
        return config as Boolean
    }

    @JvmStatic
    fun getBooleanOptionP(u0: U0): Boolean {
        val config = u0.o0(U0.p0, false)
        return config as Boolean
    }

    @JvmStatic
    fun getOption(b0: B0_2, option: c_2): Any? {
        val config = b0.n()
        return config.u(option)
    }

    @JvmStatic
    fun getOptionWithDefault(b0: B0_2, option: c_2, default: Any?): Any? {
        val config = b0.n()
        return config.o0(option, default)
    }

    @JvmStatic
    fun addOption(
        b0: B0_2,
        option: c_2,
        value: S_2?
    ): Any? {
        val config = b0.n()
        return config.g(option, value)
    }

    @JvmStatic
    fun getOptionNames(b0: B0_2): Set<*>? {
        val config = b0.n()
        return config.x()
    }

    @JvmStatic
    fun fetchWithIndex(dispatcher: MediaDispatcher, sample: Sample?, index: Int) {
        // The third dispatchAt argument is always 0 here.
        dispatcher.dispatchAt(sample, index, 0)
    }

    @JvmStatic
    fun updateExifFlash(flashState: x_2, metadata: ExifWriter) {
        val flash = flashState.i()
        // An UNKNOWN state leaves the metadata untouched.
        if (flash !== w_2.UNKNOWN) {
            var value = -1
            // READY maps to 0, NONE to 32 and FIRED to 1. Any other state logs a warning and
            // returns before writing anything.
            when (flash) {
                w_2.READY -> {
                    value = 0
                }

                w_2.NONE -> {
                    value = 32
                }

                w_2.FIRED -> {
                    value = 1
                }

                else -> {
                    Logger.warn(
                        "ExifData",
                        "Unknown flash state: $flash"
                    )
                    return
                }
            }
            // The low bit is set only for FIRED, so LightSource "4" is written only in that case,
            // and it is written before Flash. For example, NONE gives 32 and 1 = 0, so only Flash
            // "32" is written.
            val flashMode = value and 0x1
            val metaData = metadata.attributes
            if (flashMode == 1) {
                metadata.putAttribute("LightSource", 4.toString(), metaData)
            }
            metadata.putAttribute("Flash", value.toString(), metaData)
        }
    }
}
