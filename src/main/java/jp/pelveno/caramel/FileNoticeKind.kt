/*
 * Four kinds a file notice can carry, chosen by its factories.
 */
package jp.pelveno.caramel

enum class FileNoticeKind { PROGRESS, SUCCESS, ERROR, INFO }
