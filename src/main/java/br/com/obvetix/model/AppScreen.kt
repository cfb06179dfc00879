/*
 * Enumerates the four screens the app can switch between.
 */
package br.com.obvetix.model

enum class AppScreen { HOME, CAMERA, EDITOR, PDF_VIEWER }
