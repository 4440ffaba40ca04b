package net.miletia.jelf;

import net.fornwall.jelf.ElfNoteSection;
import net.fornwall.jelf.ElfSection;

import org.apache.commons.codec.binary.Hex;

/**
 * Stateless helpers over parsed ELF sections.
 */
public class ElfUtil {
  /** Returns the hex-encoded descriptor of a note section, or null for any other section. */
  public static String getElfNoteSectionDescriptor(ElfSection section) {
    if (section == null) {
      return null;
    }
    if (section instanceof ElfNoteSection) {
      ElfNoteSection noteSection = (ElfNoteSection) section;
      // Hex.encodeHexString yields two lowercase hex digits per byte, so a 4-byte descriptor
      // becomes 8 characters.
      return Hex.encodeHexString(noteSection.descriptorBytes());
    }
    return null;
  }
}
