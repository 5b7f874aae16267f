package com.ca.wrapper;

import com.calbelia.common.AppConstants;
import com.calbelia.db.CallDatabase;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.GetOptions;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.blobstore.util.ForwardingBlobStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * S3Proxy over an in-memory blob store on 127.0.0.1: the S3 server the client is pointed at in
 * tests (setting "setings_s3endpoint"). It notes each object put into it and, while its gate is
 * closed, holds each put and get.
 */
final class S3Server {

	/** What reached it: object key to bytes. */
	final Map<String, byte[]> uploaded = new ConcurrentHashMap<>();
	/** While not counted down, puts and gets wait; held counts those that arrived. */
	volatile CountDownLatch gate = new CountDownLatch(0);
	final AtomicInteger held = new AtomicInteger();
	final BlobStoreContext blobs;
	private final S3Proxy proxy;

	/** Starts it with one bucket and points the client at it. */
	S3Server(String bucket) throws Exception {
		// "transient" is jclouds' in-memory provider, so every bucket and object is lost when
		// blobs is closed.
		blobs = ContextBuilder.newBuilder("transient").credentials("identity", "credential").build(BlobStoreContext.class);
		blobs.getBlobStore().createContainerInLocation(null, bucket);
		// Port 0 lets the system pick a free port; Gated sits between S3Proxy and the store so
		// every put and get passes the gate.
		proxy = S3Proxy.builder().blobStore(new Gated(blobs.getBlobStore())).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access-key", "secret-key").build();
		proxy.start();
		// The client is configured only after start(), because proxy.getPort() is known only once
		// the proxy is listening.
		AppConstants.awsAccessKey = "access-key";
		AppConstants.awsSecretKey = "secret-key";
		AppConstants.s3Bucket = bucket;
		CallDatabase.setSetting("setings_s3endpoint", "http://127.0.0.1:" + proxy.getPort());
	}

	void stop() throws Exception {
		// Opens the gate first, so no request thread stays blocked in await() while the proxy
		// stops.
		gate.countDown();
		proxy.stop();
		blobs.close();
	}

	private class Gated extends ForwardingBlobStore {
		Gated(BlobStore store) {
			super(store);
		}

		private void pass() {
			// Counted before waiting, so a test can see that a request has arrived while it is
			// still held.
			held.incrementAndGet();
			try {
				gate.await();
			} catch (InterruptedException e) {
				// BlobStore methods declare no checked exceptions, so the interrupt is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String putBlob(String container, Blob blob) {
			// Routes through the three-argument put, so each put is gated and recorded exactly
			// once.
			return putBlob(container, blob, PutOptions.NONE);
		}

		@Override
		public String putBlob(String container, Blob blob, PutOptions options) {
			pass();
			String etag = super.putBlob(container, blob, options);
			String key = blob.getMetadata().getName();
			// Reads the stored copy through delegate(), so the read-back neither waits on the gate
			// nor adds to held.
			try (InputStream in = delegate().getBlob(container, key).getPayload().openStream()) {
				uploaded.put(key, in.readAllBytes());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return etag;
		}

		@Override
		public Blob getBlob(String container, String name) {
			pass();
			return super.getBlob(container, name);
		}

		@Override
		public Blob getBlob(String container, String name, GetOptions options) {
			pass();
			return super.getBlob(container, name, options);
		}
	}
}
