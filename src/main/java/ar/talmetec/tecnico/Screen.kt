package ar.talmetec.tecnico

/**
 * Private, so only this file can refer to these values.
 */
private enum class Screen {
    HOME,
    DIAGNOSTIC,
    LIBRARY,
    WORKSHOP,
    ACCOUNT,
    COURSE,
    STUDENT,
    CAMPUS,
    VIDEO,
    DETAIL,
    PDF,
}
