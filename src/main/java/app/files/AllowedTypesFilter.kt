/*
 * Filters file-system nodes by MIME type: a name is accepted only when its type appears in the
 * allowed list, which the factory builds from its varargs.
 */
package app.files

import app.filesystem.FileSystemViewModel
import vfs.MimeType
import vfs.Name

class AllowedTypesFilter(private val allowedTypes: List<MimeType>) :
    FileSystemViewModel.NodeFilter {

    override fun accept(name: Name): Boolean {
        // The check uses MimeType equality, so an empty list rejects every name.
        return allowedTypes.indexOf(name.mimeType) != -1
    }

    companion object {
        fun of(vararg types: MimeType): AllowedTypesFilter {
            val mutableAllowedTypes = mutableListOf<MimeType>()
            mutableAllowedTypes.addAll(mutableListOf(*types))
            return AllowedTypesFilter(mutableAllowedTypes)
        }

        /**
         * Allows no file type, so a listing shows folders only.
         */
        fun createDefault(): AllowedTypesFilter = of()
    }
}
