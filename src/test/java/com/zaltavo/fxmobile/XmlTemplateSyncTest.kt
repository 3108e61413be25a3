package com.zaltavo.fxmobile

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmlTemplateSyncTest {
    private val server = PosServer.start(0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun saveSyncAndResetAgainstServer() {
        assertEquals(true to "Modeli u ruajt online në server.",
            XmlTemplateSync.saveOnline(context, server.url, "Shop1", "tok", " Banak ", " <receipt/> "))
        assertEquals("<receipt/>", XmlTemplateSync.getCachedTemplate(context, "shop1", "banak"))

        assertNull(XmlTemplateSync.getCachedTemplate(context, "shop2", "banak"))
        assertEquals(1, XmlTemplateSync.syncFromServer(context, server.url, "shop2", "tok"))
        assertEquals("<receipt/>", XmlTemplateSync.getCachedTemplate(context, "shop2", "banak"))

        assertEquals(true to "Modeli u rikthye në standard (online).",
            XmlTemplateSync.resetOnline(context, server.url, "shop2", "tok", "banak"))
        assertNull(XmlTemplateSync.getCachedTemplate(context, "shop2", "banak"))
        assertEquals(0, XmlTemplateSync.syncFromServer(context, server.url, "shop3", "tok"))
    }

    @Test
    fun noTokenOrRefusedRequestCachesNothing() {
        assertEquals(false to "Hyni fillimisht në sistem që të ruani modelin online në server.",
            XmlTemplateSync.saveOnline(context, server.url, "shop1", " ", "banak", "<receipt/>"))
        assertEquals(0, XmlTemplateSync.syncFromServer(context, server.url, "shop1", ""))

        val (saved, message) = XmlTemplateSync.saveOnline(context, "${server.url}/other", "shop1", "tok", "banak", "<receipt/>")
        assertEquals(false to "Serveri ktheu kodin 404", saved to message.take(23))
        assertEquals(0, XmlTemplateSync.syncFromServer(context, "${server.url}/other", "shop1", "tok"))
        assertNull(XmlTemplateSync.getCachedTemplate(context, "shop1", "banak"))
    }

    @Test
    fun malformedServerAddressEndsInTheDocumentedResult() {
        val bad = "http://127.0.0.1:port"
        XmlTemplateSync.saveOnline(context, server.url, "shop1", "tok", "banak", "<receipt/>")
        assertEquals(0, XmlTemplateSync.syncFromServer(context, bad, "shop1", "tok"))
        assertEquals(false, XmlTemplateSync.saveOnline(context, bad, "shop1", "tok", "banak", "<x/>").first)
        assertEquals(true to "Modeli u rikthye në standard.", XmlTemplateSync.resetOnline(context, bad, "shop1", "tok", "banak"))
        assertNull(XmlTemplateSync.getCachedTemplate(context, "shop1", "banak"))
    }
}
