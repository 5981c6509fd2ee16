package com.jaltarix.passwear.common;

import com.google.common.base.Optional;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * S/KEY style one-time keys shared by the handheld and the wearable. The key for count n is the
 * shared secret hashed n times with SHA-512; each message uses a lower count than the one before,
 * so a key that has been seen cannot be used to derive the next one.
 */
public enum Crypto {
	SINGLETON;

	public enum MessageType {
		PROV,
		RPRV,
		AUTH,
		GETD,
		SETD,
		DONE
	}

	public enum Constant {
		/**
		 * Top count of a fresh key, so one key signs at most 1001 messages, counts 1000 down to 0.
		 */
		SKEY_ITERATIONS(1000),
		SKEY_PROV_ITERATIONS(100);

		private final int value;

		Constant(int value) {
			this.value = value;
		}
	}

	/**
	 * A 64-byte buffer, the size of a SHA-512 hash.
	 */
	public static class Hashbytes {
		public static final int SIZE = 64;

		private final byte[] data;

		public Hashbytes() {
			this(new byte[SIZE]);
		}

		private Hashbytes(byte[] data) {
			this.data = data;
		}

		/**
		 * Returns the backing array, not a copy, so writes through it change this buffer.
		 */
		public byte[] getData() {
			return data;
		}
	}

	public static class EncryptedHashbytes {
		private final byte[] data;

		private EncryptedHashbytes(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return data;
		}
	}

	public static class Payload {
		private final String text;

		public Payload(String text) {
			this.text = text;
		}
	}

	/**
	 * A signature and the count the next signature must use; -1 when none is left.
	 */
	public static class Result {
		public final byte[] bytes;
		public final int nextIterations;

		Result(byte[] bytes, int nextIterations) {
			this.bytes = bytes;
			this.nextIterations = nextIterations;
		}
	}

	public static class Utils {
		private static final SecureRandom RANDOM = new SecureRandom();

		/**
		 * Copies data into a new 64-byte buffer, padded with zeros or truncated.
		 */
		public static Hashbytes newHashbytes(byte[] data) {
			return new Hashbytes(Arrays.copyOf(data, Hashbytes.SIZE));
		}

		public static Hashbytes newSecureRandomHashbytes() {
			Hashbytes hashbytes = new Hashbytes();
			RANDOM.nextBytes(hashbytes.getData());
			return hashbytes;
		}
	}

	public int getConstant(Constant constant) {
		return constant.value;
	}

	/**
	 * Signs guid, type and payload with HMAC-SHA256 keyed by the skey hashed iterations times.
	 * @return the signature and iterations - 1; an empty signature and -1 for iterations below 0
	 */
	public Result createSignature(UUID guid, MessageType type, Payload payload, Hashbytes skey, int iterations) {
		// Count 0 still signs, with the secret itself unhashed; only negative counts are
		// exhausted.
		if (iterations < 0) {
			return new Result(new byte[0], -1);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// chain returns the secret's own bytes at count 0, so the MAC key is then the raw
			// secret.
			mac.init(new SecretKeySpec(chain(skey.getData(), iterations), "HmacSHA256"));
			// Guid, type name and payload are fed with no separators, in this order; the verifying
			// side must feed the same order.
			mac.update(guid.toString().getBytes(StandardCharsets.UTF_8));
			mac.update(type.name().getBytes(StandardCharsets.UTF_8));
			byte[] bytes = mac.doFinal(payload.text.getBytes(StandardCharsets.UTF_8));
			// Signing at 0 gives -1 next, which the next call answers with an empty signature.
			return new Result(bytes, iterations - 1);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * XORs data with the key hashed iterations times; the same call again decrypts.
	 * @return absent for iterations below 0
	 */
	public Optional<EncryptedHashbytes> encryptHashbytes(Hashbytes data, Hashbytes key, int iterations) {
		if (iterations < 0) {
			return Optional.absent();
		}
		byte[] pad = chain(key.getData(), iterations);
		// Data and pad are both 64 bytes: every Hashbytes is built at SIZE and SHA-512 gives 64,
		// so indexing stays in range.
		byte[] encrypted = new byte[Hashbytes.SIZE];
		for (int i = 0; i < encrypted.length; i++) {
			encrypted[i] = (byte) (data.getData()[i] ^ pad[i]);
		}
		return Optional.of(new EncryptedHashbytes(encrypted));
	}

	/**
	 * @return the smallest count from 0 to iterations at which the secret hashes to the candidate,
	 * or -1 when there is none
	 */
	public int validateSkey(Hashbytes secret, Hashbytes candidate, int iterations) {
		byte[] hash = secret.getData();
		// Count i compares the secret hashed i times, so iterations + 1 counts are tried; a
		// negative limit gives -1 without comparing.
		for (int i = 0; i <= iterations; i++) {
			if (MessageDigest.isEqual(hash, candidate.getData())) {
				return i;
			}
			hash = sha512(hash);
		}
		return -1;
	}

	/**
	 * Zero or negative iterations return the key array itself; callers reject negatives first.
	 */
	private static byte[] chain(byte[] key, int iterations) {
		byte[] hash = key;
		for (int i = 0; i < iterations; i++) {
			hash = sha512(hash);
		}
		return hash;
	}

	private static byte[] sha512(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-512").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
