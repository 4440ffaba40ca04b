/*
 * Builds a shared library and checks that ElfUtil.getElfNoteSectionDescriptor returns, for the
 * .note.gnu.build-id section, the same build id that AndroidAppProject reads from that library.
 * For the .text section it must return null.
 */
package net.miletia.jelf;

import io.embrace.android.gradle.swazzler.AndroidAppProject;

import java.io.File;

import net.fornwall.jelf.ElfFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ElfUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildIdNoteGivesItsHexDescriptorAndOtherSectionsNone() throws Exception {
        final File library = AndroidAppProject.buildSharedLibrary(new File(tmp.getRoot(), "libanswer.so"));
        final ElfFile elfFile = ElfFile.from(library);

        final String buildId = ElfUtil.getElfNoteSectionDescriptor(elfFile.firstSectionByName(".note.gnu.build-id"));
        assertEquals(AndroidAppProject.readBuildId(library), buildId);
        assertNull(ElfUtil.getElfNoteSectionDescriptor(elfFile.firstSectionByName(".text")));
    }
}
