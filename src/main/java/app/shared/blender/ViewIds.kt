package app.shared.blender

// The editor's view ids.
typealias ViewIds=com.ixritro.sceneryphotoblender.R.id
