package com.dalnotia.phonebackup

import com.dalnotia.phonebackup.model.SftpConfig
import com.dalnotia.phonebackup.setup.SetupCode
import com.dalnotia.phonebackup.setup.SetupCode.Result
import java.util.Base64
import java.util.zip.CRC32
import org.junit.Assert.assertEquals
import org.junit.Test

class SetupCodeTest {
    private val config = SftpConfig(host = "nas.home", port = 2222, username = "ann", password = "p~a.ss", remoteBaseDir = "phone/ann")

    @Test fun codeDecodesBackToTheSameSettings() {
        assertEquals(Result.Ok(config), SetupCode.decodeDetailed("  ${SetupCode.encode(config)}\n"))
    }

    @Test fun eachKindOfBadCodeIsToldApart() {
        val code = SetupCode.encode(config)
        val typo = code.replaceRange(6, 7, if (code[6] == 'A') "B" else "A")
        assertEquals(Result.BadChecksum, SetupCode.decodeDetailed(typo))
        assertEquals(Result.UnsupportedVersion("PB2"), SetupCode.decodeDetailed("PB2" + code.removePrefix("PB1")))
        assertEquals(Result.Malformed, SetupCode.decodeDetailed("XY1" + code.removePrefix("PB1")))
        assertEquals(Result.Malformed, SetupCode.decodeDetailed("not a code"))
        val blob = Base64.getUrlEncoder().withoutPadding().encodeToString("only~three~fields".toByteArray())
        val crc = CRC32().apply { update(blob.toByteArray()) }.value.toString(16).padStart(8, '0').takeLast(4)
        assertEquals(Result.CorruptPayload, SetupCode.decodeDetailed("PB1.$blob.$crc"))
    }
}
