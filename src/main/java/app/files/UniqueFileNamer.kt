package app.files

import android.util.Pair
import util.Preconditions
import vfs.Name
import vfs.NameResolver
import kotlin.math.max

/** Produces a unique file name by appending " (#)" to any sequentially numbered duplicate file */
class UniqueFileNamer : NameResolver {
    /**
     * For example, ("report", "pdf") with 3 gives "report (3).pdf"; an empty extension gives
     * "report (3)".
     */
    private fun buildFileName(nameAndExt: Pair<String, String>, index: Int): String {
        val base = "${nameAndExt.first} ($index)"
        return if (nameAndExt.second.isNotEmpty()) {
            "$base.${nameAndExt.second}"
        } else {
            base
        }
    }

    private fun splitNameAndExtension(name: String): Pair<String, String> {
        // Splits at the last dot: "a.b.txt" gives ("a.b", "txt"), and ".hidden" gives ("",
        // "hidden").
        val lastDot = name.lastIndexOf('.')
        val hasExt = lastDot != -1
        val baseFileName = if (hasExt) name.substring(0, lastDot) else name
        val ext = if (hasExt) name.substring(lastDot + 1, name.length) else ""
        return Pair.create(baseFileName, ext)
    }

    /**
     * Numbered siblings raise the index even when originalName itself is unused. For example, with
     * only "a (2).txt" present, "a.txt" becomes "a (3).txt".
     */
    override fun resolve(originalName: Name, siblingsNames: List<Name>): Name {
        Preconditions.checkNotNull(originalName, "originalName")
        Preconditions.checkNotNull(siblingsNames, "siblingsNames")
        val name = originalName.name
        val baseNameAndExt = splitNameAndExtension(name)
        val baseName = baseNameAndExt.first

        // -1 means that no numbered sibling and no exact match has been found yet.
        var index = -1
        for (sibling in siblingsNames) {
            // if the sibling is not the same kind of file then it doesn't need to be looked at
            if (sibling.mimeType != originalName.mimeType) continue

            val siblingName = sibling.name
            val siblingNameAndExt = splitNameAndExtension(siblingName)

            // if the sibling and original name don't share the same extension then the sibling doesn't need to be looked at
            if (siblingNameAndExt.second != baseNameAndExt.second) continue

            val siblingBaseName = siblingNameAndExt.first

            // if the sibling is not longer than the base name then the sibling doesn't need to be looked at
            if (siblingBaseName.length <= baseName.length) continue

            // does the sibling base name start with the base name
            if (siblingBaseName.startsWith(baseName)) {
                // get the rest of the sibling name and search for the parentheses
                val indexPortion = siblingBaseName.substring(baseName.length, siblingBaseName.length)
                // Only the first '(' and the first ')' count, so "x (2) (5)" yields 2. Text before
                // '(' is allowed, so "report old (4)" counts for "report".
                val posStart = indexPortion.indexOf('(')
                val posStop = indexPortion.indexOf(')')
                if (posStart != -1 && posStop != -1 && posStop > posStart) {
                    // get the number out from the sibling name
                    val numberText = indexPortion.substring(posStart + 1, posStop)
                    // Text that is not a number is skipped; "(0)" sets index 0, so the result
                    // becomes "(1)".
                    val siblingIndex = numberText.toIntOrNull()
                    if (siblingIndex != null) {
                        index = max(siblingIndex, index)
                    }
                }
            }
        }

        // couldn't find a sibling that meets the naming criteria so check for an exact match
        if (index == -1) {
            for (sibling in siblingsNames) {
                // This runs only when no numbered sibling was found; an exact match gives index 0,
                // so the result becomes " (1)".
                if (sibling == originalName) {
                    index = 0
                    break
                }
            }
        }

        var newName: String? = null
        if (index != -1) {
            // Pre-increment: a highest existing index of 3 produces "(4)".
            newName = buildFileName(baseNameAndExt, ++index)
        }

        return if (newName != null) Name(newName, originalName.mimeType) else originalName
    }
}
