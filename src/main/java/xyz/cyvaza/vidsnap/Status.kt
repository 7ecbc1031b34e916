/*
 * Defines the seven status values, from QUEUED to CANCELED, carrying no extra data.
 */
package xyz.cyvaza.vidsnap

enum class Status { QUEUED, PROBING, DOWNLOADING, PROCESSING, DONE, ERROR, CANCELED }
