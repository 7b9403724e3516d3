/*
 * Compares dotted numeric version strings. versionsOrder first uses toVersionString to pull the
 * first numeric run out of each label. compareVersions then trims both strings, checks them
 * against the digits-and-dots pattern, and compares them part by part. versionsOrder maps the
 * integer result to a ComparisonOrder.
 */
package cn.belderia.scip.Utils

import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import timber.log.Timber
import java.util.regex.Pattern

object VersionUtils {

    /**
     * The mapping is named from first to second. For ("v1.2", "1.10"), the extracted versions
     * "1.2" and "1.10" compare as 2 < 10, which gives 1 and so Ascending.
     */
    fun versionsOrder(first: String, second: String): ComparisonOrder {
        val comparison = compareVersions(toVersionString(first), toVersionString(second))
        val versionsOrder = when (comparison) {
            -1 -> ComparisonOrder.Descending
            0 -> ComparisonOrder.Same
            1 -> ComparisonOrder.Ascending
            else -> throw IllegalArgumentException("格式不符： $first,  $second")
        }
        Timber.v("compare $first vs $second == $versionsOrder")
        return versionsOrder
    }


    /**
     * Returns the first run of dot-separated digits, e.g. "V2.3.1-beta" gives "2.3.1". It returns
     * "" when the string has no digit.
     */
    fun toVersionString(content: String): String {
        val matcher = Pattern.compile("[0-9]+(\\.[0-9]+)*").matcher(content)
        if (matcher.find()) {
            return content.substring(matcher.start(), matcher.end())
        } else {
            return ""
        }

    }


    /**
     * 判断版本是否正式版
     */
    fun isOfficial(versionName: String): Boolean {
        // The whole string must be the pattern, so "1.0" is true but "1.0-rc" and " 1.0" are
        // false.
        return versionName.matches("[0-9]+(\\.[0-9]+)*".toRegex())
    }

    /**
     * Returns 1 if newVersion is higher, -1 if lower, and 0 if equal. It returns -2 when either
     * trimmed string is not dotted digits. An empty string counts as lower than any non-empty one.
     */
    fun compareVersions(oldVersion: String, newVersion: String): Int {
        var oldVersion = oldVersion
        var newVersion = newVersion
        var ret = 0 // Assume the versions are equal
        var oldStartFound = false
        var newStartFound = false

        if (TextUtils.isEmpty(oldVersion) && TextUtils.isEmpty(newVersion)) {
            return 0
        } else if (TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(newVersion)) {
            return 1
        } else if (!TextUtils.isEmpty(oldVersion) && TextUtils.isEmpty(newVersion)) {
            return -1
        }

        // Trim characters up to ' ' from both ends of each version
        var oldEnd = oldVersion.length - 1
        var newEnd = newVersion.length - 1

        // index stops at the first non-space char, then oldEnd walks back from the end;
        // whitespace-only input ends up empty and yields -2.
        var index = 0
        while (index <= oldEnd) {
            val value = oldVersion[if (!oldStartFound) index else oldEnd]
            // Every character up to and including space, control characters too, counts as
            // whitespace, the same as String.trim.
            val isSpace = value <= ' '
            if (!oldStartFound) {
                if (!isSpace) {
                    oldStartFound = true
                } else {
                    index++
                }
            } else {
                if (!isSpace) {
                    break
                }
                oldEnd--
            }
        }

        var newIndex = 0
        while (newIndex <= newEnd) {
            val value = newVersion[if (!newStartFound) newIndex else newEnd]
            val isSpace = value <= ' '
            if (!newStartFound) {
                if (!isSpace) {
                    newStartFound = true
                } else {
                    newIndex++
                }

            } else {
                if (!isSpace) {
                    break
                }
                newEnd--
            }
        }

        oldVersion = oldVersion.subSequence(index, oldEnd + 1).toString()
        newVersion = newVersion.subSequence(newIndex, newEnd + 1).toString()

        if (!oldVersion.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
            return -2
        }

        if (!newVersion.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
            return -2
        }

        // Once the regex has passed, split returns at least one non-empty part, so maxSize below
        // is at least 1.
        val oldVersions = oldVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val newVersions = newVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val size1 = oldVersions.size
        val size2 = newVersions.size
        val maxSize = if (size1 > size2) size1 else size2
        if (maxSize > 0) {
            index = 0
            do {
                if (index < size1 && index < size2) {
                    // Parts are compared as numbers, so "1.10" beats "1.9". A part above
                    // Int.MAX_VALUE passes the regex but makes parseInt throw
                    // NumberFormatException.
                    val oldValue = Integer.parseInt(oldVersions[index])
                    val newValue = Integer.parseInt(newVersions[index])
                    if (oldValue > newValue) {
                        return -1
                    } else if (oldValue < newValue) {
                        return 1
                    }
                } else if (size1 > size2) {
                    if (index < size1) {
                        do {
                            if (Integer.parseInt(oldVersions[index]) > 0) {
                                ret = -1
                            }
                            index++
                        } while (index < size1)
                    }
                    return ret
                } else if (size1 < size2) {
                    if (index < size2) {
                        do {
                            if (Integer.parseInt(newVersions[index]) > 0) {
                                ret = 1
                            }
                            index++
                        } while (index < size2)
                    }
                    return ret
                }
                index++
            } while (index < maxSize)
        }

        // Reached when both lists have the same length and every part is equal, so ret is still 0.
        return ret
    }

    fun getAppInfo(context: Context): PackageInfo {
        // Flags 0 asks for the basic PackageInfo fields, such as versionName, for this app's own
        // package.
        return context.packageManager
                .getPackageInfo(context.packageName, 0)
    }
}
