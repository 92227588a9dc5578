/*
 * Checks that HttpTools.ThrowsHttpException maps each error status to its exception class and
 * keeps the status on the exception.
 */
package com.quarorix.liblabclient.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quarorix.liblabclient.exception.BadRequestException;
import com.quarorix.liblabclient.exception.ForbiddenException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;

import org.junit.Test;

public class HttpToolsTest {

    @Test
    public void errorStatusThrowsMatchingException() {
        int[] statuses = {400, 401, 403, 500, 404};
        // Paired with statuses by index; 404 has no class of its own here and expects the base
        // ExceptionLab.
        Class<?>[] expected = {BadRequestException.class, UnauthorizedException.class, ForbiddenException.class,
                InternalServerErrorException.class, ExceptionLab.class};
        for (int i = 0; i < statuses.length; i++) {
            try {
                HttpTools.ThrowsHttpException("http://h/x/", statuses[i], "body");
                // Reached only when the call returned without throwing.
                fail("no exception for " + statuses[i]);
            } catch (ExceptionLab e) {
                // Compares exact classes, so a subclass thrown for 404 would fail.
                assertEquals(expected[i], e.getClass());
                assertEquals(statuses[i], e.getHttpStatus());
            }
        }
    }
}
