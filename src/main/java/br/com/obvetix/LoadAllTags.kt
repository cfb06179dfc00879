/*
 * Returns every tag the repository stores, by delegating to its getAllTags.
 */
package br.com.obvetix

suspend fun AppViewModel.loadAllTags(): List<String> = repository.getAllTags()
