/*
 * Base for report-probability configs; the default of 100 passes every roll in initUploadState.
 */
package com.mibelix.commanlib

open class ProbabilityBean(var report_percent: Int = 100)
