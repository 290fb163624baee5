/*
 * Runs file copies inside TransactionExecutor contexts: tasks are added to the current context
 * with TransactionContextUtil.addTask and carried out by a SimpleTransactionSupport commit. The
 * first run commits one copy into a new directory and reads it back; the second queues three
 * copies whose last source is missing, so commit fails after the first copy is made, and rollback
 * removes that copy while a target that existed before stays.
 */
package com.welmevio.util.transaction;

import static org.junit.jupiter.api.Assertions.*;

import com.welmevio.util.spec.transaction.TransactionContextUtil;
import com.welmevio.util.spec.transaction.TransactionException;
import com.welmevio.util.spec.transaction.TransactionExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L11 file transactions. */
class TransactionTest {

	@Test
	void copiesCommitAndAFailureRollsThemBack(@TempDir Path dir) throws Exception {
		File src = Files.writeString(dir.resolve("a.txt"), "data").toFile();
		// Target lies in a directory "out" that does not exist yet; the successful commit shows
		// the copy creates it.
		File ok = dir.resolve("out/b.txt").toFile();
		File kept = dir.resolve("c.txt").toFile();
		Object r = new TransactionExecutor() {
			@Override
			protected Object run(Object param) {
				TransactionContextUtil.addTask(new CopyFileTask(src, ok, false));
				SimpleTransactionSupport tx = new SimpleTransactionSupport();
				try {
					tx.commit();
					return Files.readString(ok.toPath());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		assertEquals("data", r);
		// kept exists before the failing run, so rollback has to leave it in place.
		Files.writeString(kept.toPath(), "old");
		File made = dir.resolve("d.txt").toFile();
		new TransactionExecutor() {
			@Override
			protected Object run(Object param) {
				TransactionContextUtil.addTask(new CopyFileTask(src, made, false));
				TransactionContextUtil.addTask(new CopyFileTask(src, kept, false));
				// This source does not exist, so this task makes the commit fail.
				TransactionContextUtil.addTask(new CopyFileTask(new File(dir.toFile(), "missing"), dir.resolve("e.txt").toFile(), false));
				SimpleTransactionSupport tx = new SimpleTransactionSupport();
				assertThrows(TransactionException.class, tx::commit);
				// The first task ran before the failure, so made exists until rollback.
				assertTrue(made.exists());
				assertDoesNotThrow(tx::rollback);
				return null;
			}
		}.start();
		assertFalse(made.exists());
		assertTrue(kept.exists());
		// Outside any executor context a commit throws.
		assertThrows(TransactionException.class, () -> new SimpleTransactionSupport().commit());
	}
}
