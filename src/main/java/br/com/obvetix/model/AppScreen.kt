package br.com.obvetix.model

// MARK: - Models

enum class AppScreen { HOME, CAMERA, EDITOR, PDF_VIEWER }
