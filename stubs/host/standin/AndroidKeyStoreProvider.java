// Stands in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore ("AndroidKeyStore") and
// an AES KeyGenerator that takes an android.security.keystore.KeyGenParameterSpec's alias and key size, keeping the keys
// in memory for the life of the JVM. Enough for security-crypto's MasterKey and EncryptedSharedPreferences (Tink), whose
// AES/GCM cipher then runs in the JDK's own provider with the key this store hands out.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider
{
	static final String NAME = "AndroidKeyStore";
	private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<String, SecretKey>();

	AndroidKeyStoreProvider()
	{
		super(NAME, "1.0", "stand-in for the device's Android key store");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", AesKeyGenerator.class.getName());
	}

	// Adds the provider once. A provider of this name from another class loader (an earlier Robolectric sandbox)
	// is replaced, since its KeyGenParameterSpec is not this sandbox's.
	public static synchronized void install()
	{
		Provider installed = Security.getProvider(NAME);
		if(installed != null && installed.getClass() == AndroidKeyStoreProvider.class)
		{
			return;
		}
		if(installed != null)
		{
			Security.removeProvider(NAME);
		}
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			// The raw SecretKeySpec is handed back, so getEncoded gives the key bytes. A key from
			// the device's AndroidKeyStore gives null there, because its material never leaves the
			// store.
			return KEYS.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
		{
			throw new KeyStoreException("keys are made by the AndroidKeyStore KeyGenerator");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
		{
			throw new KeyStoreException("keys are made by the AndroidKeyStore KeyGenerator");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
		{
			throw new KeyStoreException("no certificates here");
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(new ArrayList<String>(KEYS.keySet()));
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize()
		{
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException("the AndroidKeyStore is not stored to a stream");
		}

		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}
	}

	public static final class AesKeyGenerator extends KeyGeneratorSpi
	{
		private String alias;
		private int keySize;
		private SecureRandom random;

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new UnsupportedOperationException("the AndroidKeyStore needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random)
		{
			throw new UnsupportedOperationException("the AndroidKeyStore needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			if(!(params instanceof KeyGenParameterSpec))
			{
				throw new InvalidAlgorithmParameterException("the AndroidKeyStore needs a KeyGenParameterSpec");
			}
			// Only the alias and the key size are read. The spec's purposes, block modes, paddings
			// and user-authentication settings are ignored, so this key works in any cipher mode.
			// A device key is limited by the store to what its spec allowed.
			KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
			// A spec without a key size gets AES's default, 128 bits.
			int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
			if(size != 128 && size != 192 && size != 256)
			{
				throw new InvalidAlgorithmParameterException("unsupported AES key size: " + size);
			}
			alias = spec.getKeystoreAlias();
			keySize = size;
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			if(alias == null)
			{
				throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
			}
			byte[] material = new byte[keySize / 8];
			random.nextBytes(material);
			SecretKey key = new SecretKeySpec(material, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}
}
