package cn.belderia.scip.Utils

/**
 * Result of VersionUtils.versionsOrder; Ascending means the second version is newer.
 */
enum class ComparisonOrder {
    Ascending, // 顺序
    Same, // 相同
    Descending//逆序
}
