/*
 * Stores and reloads the remote key loading material: one public key and several certificates, all
 * kept in the "rkl" directory and encrypted through the KeyStoreEncrypter singleton. The save
 * methods write a certificate file, and for terminal, root and CAD certificates they also record a
 * HashSum of the PEM text in preferences. The matching getters decrypt and parse the file, compare
 * that hash against PEM rebuilt from the parsed certificate, and call IntegrityFailureHandler on a
 * mismatch. Certificates that AssetsUtils flags as generic or device are read as line-based hex
 * chunks, and the others as a single encrypted stream.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.common.CipherInputStream3;
import com.torrovik.common.Files;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateSaveException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.utils.AssetsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Only static helpers and no instance state, so the encrypted files and the HashSum preferences
 * are the only state shared between a save and a later load.
 */
public class RKLFilesUtils
{
    /**
     * A presence test only: it returns true whenever FilesUtils.getFile hands back a File for the
     * public key name, without decrypting or parsing the contents.
     */
    static boolean hasPublicKeyPemFile(final Context context)
    {
        final File keyfile = FilesUtils.getFile(context, "rkl", Files.Name.KEY_FILE_PUBLIC);
        return keyfile != null;
    }
    
    /**
     * Only the raw content bytes of the PEM object are stored, not its header or Base64 armour;
     * getPublicKeyPEMParser rebuilds a "PUBLIC KEY" PEM around them on load. For example, a
     * 294-byte content array is encrypted and written, and on load the same 294 bytes are wrapped
     * again.
     */
    static void savePublicKey( final Context context , PemObject publicKeyPeM ) throws SavePublicKeyException
    {
        File publicKeyFile = new File( FilesUtils.getRklDir(context), Files.Name.KEY_FILE_PUBLIC.fileName() );
        
        OutputStream outputStream = null;
        
        try
        {
            // The file is written through a BouncyCastle CipherOutputStream, so the bytes are
            // encrypted with the keystore cipher on their way to disk.
            outputStream = new CipherOutputStream(new FileOutputStream(publicKeyFile), KeyStoreEncrypter.getInstance().encryptCipher());
            outputStream.write( publicKeyPeM.getContent() );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SavePublicKeyException();
        }
        finally
        {
            // Closing the cipher stream finishes the cipher and writes its final block, so a
            // failure here leaves the file incomplete and is reported as SavePublicKeyException as
            // well.
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new SavePublicKeyException();
            }
        }
    }
    
    /**
     * Chains getPublicKeyPEMParser with a single readObject call that is expected to yield a
     * SubjectPublicKeyInfo, then converts its key into the PKCS#1 RSAPublicKey structure. A
     * missing file, a failed decryption, a wrong object type or a non-RSA key all end in
     * LoadPublicKeyException, and the cause is not attached.
     */
    static RSAPublicKey getSavedPublicKey( final Context context ) throws LoadPublicKeyException
    {
        try
        {
            PEMParser pemParser = getPublicKeyPEMParser( context );
            SubjectPublicKeyInfo privateKeyInfo = (SubjectPublicKeyInfo) pemParser.readObject();
            
            return RSAPublicKey.getInstance( privateKeyInfo.parsePublicKey() );
        }
        catch (Exception e)
        {
            throw new LoadPublicKeyException();
        }
    }
    
    /**
     * Removes only the public key file; the certificates and their hash entries stay untouched.
     */
    static void deletePublicKeyPemFile(final Context context)
    {
        FilesUtils.deleteFile(context, "rkl", Files.Name.KEY_FILE_PUBLIC );
    }
    
    /**
     * The file is written before the hash, so an IOException from saveCertificate skips the new
     * hash and leaves any previously stored one in place. The hash is taken over the caller's PEM
     * string exactly as passed in.
     */
    static void saveTerminalCertificate( final Context context , String pem ) throws TerminalCertificateSaveException
    {
        try
        {
            saveCertificate( context , pem, Files.Name.CERT_FILE_TERM );
            // generate and save hashsum
            HashSum.Preferences.save( context , HashSum.Key.TERM_CERT , HashSum.calculate( pem ) );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new TerminalCertificateSaveException();
        }
    }
    
    /**
     * Same sequence as for the terminal certificate, stored under the ROOT_CERT hash key.
     */
    static void saveRootCertificate( final Context context , String pem ) throws RootCertificateSaveException
    {
        try
        {
            saveCertificate( context , pem, Files.Name.CERT_FILE_ROOT );
            // generate and save hashsum
            HashSum.Preferences.save( context , HashSum.Key.ROOT_CERT , HashSum.calculate( pem ) );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RootCertificateSaveException();
        }
    }
    
    /**
     * Same sequence, stored under the CAD_CERT hash key.
     */
    static void saveCADCertificate( final Context context , String pem ) throws CADCertificateSaveException
    {
        try
        {
            saveCertificate( context , pem, Files.Name.CERT_FILE_CAD );
            // generate and save hashsum
            HashSum.Preferences.save( context , HashSum.Key.CAD_CERT , HashSum.calculate( pem ) );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new CADCertificateSaveException();
        }
    }
    
    /**
     * Unlike the other save methods, this one records no HashSum, and getKDMCertificate does no
     * hash comparison either.
     */
    static void saveKDMCertificate( final Context context , String pem ) throws KDMCertificateSaveException
    {
        try
        {
            saveCertificate( context , pem, Files.Name.CERT_FILE_KDM );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new KDMCertificateSaveException();
        }
    }
    
    /**
     * Existence is checked first, so a missing file gives TerminalCertificateNotExistsException
     * without any attempt to decrypt.
     */
    public static Certificate getTerminalCertificate( final Context context ) throws TerminalCertificateNotExistsException
    {
        if( !hasCertificate( context, Files.Name.CERT_FILE_TERM ) )
        {
            throw new TerminalCertificateNotExistsException();
        }
        
        try
        {
            Certificate certificate = getCertificate( context , Files.Name.CERT_FILE_TERM );
            
            // The hash is compared against PEM regenerated from the parsed certificate, not
            // against the raw file text, so a match depends on BaseRKLUtils producing the same
            // text that was hashed at save time. On a mismatch the handler is invoked, and if it
            // returns, the certificate is still returned.
            if (!HashSum.compare(context, HashSum.Key.TERM_CERT, BaseRKLUtils.getPemFromCertificate( certificate )))
            {
                new IntegrityFailureHandler().handleFailure(8, (byte) 8);
            }
            return certificate;
        }
        catch (Exception e)
        {
            // Any exception while reading, parsing or comparing becomes the not-exists exception,
            // so callers cannot tell an unreadable file from an absent one.
            e.printStackTrace();
            throw new TerminalCertificateNotExistsException();
        }
    }
    
    public static Certificate getRootCertificate( final Context context ) throws RootCertificateNotExistsException
    {
        if( !hasCertificate( context, Files.Name.CERT_FILE_ROOT ) )
        {
            throw new RootCertificateNotExistsException();
        }
        
        try
        {
            Certificate certificate = getCertificate(context, Files.Name.CERT_FILE_ROOT );
            if (!HashSum.compare(context, HashSum.Key.ROOT_CERT, BaseRKLUtils.getPemFromCertificate(certificate)))
            {
                new IntegrityFailureHandler().handleFailure(8, (byte) 8);
            }
            return getCertificate(context, Files.Name.CERT_FILE_ROOT );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RootCertificateNotExistsException();
        }
    }
    
    public static Certificate getCADCertificate( final Context context ) throws CADCertificateNotExistsException
    {
        if( !hasCertificate( context, Files.Name.CERT_FILE_CAD ) )
        {
            throw new CADCertificateNotExistsException();
        }
        
        try
        {
            Certificate certificate = getCertificate(context, Files.Name.CERT_FILE_CAD );
            if (!HashSum.compare(context, HashSum.Key.CAD_CERT, BaseRKLUtils.getPemFromCertificate( certificate )))
            {
                new IntegrityFailureHandler().handleFailure(8, (byte) 8);
            }
            return certificate;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CADCertificateNotExistsException();
        }
    }
    
    /**
     * Same existence check and decoding as the other getters, but the parsed certificate is
     * returned without any integrity comparison.
     */
    static Certificate getKDMCertificate( final Context context ) throws KDMCertificateNotExistsException
    {
        if( !hasCertificate( context, Files.Name.CERT_FILE_KDM ) )
        {
            throw new KDMCertificateNotExistsException();
        }
        
        try
        {
            Certificate certificate = getCertificate(context, Files.Name.CERT_FILE_KDM );
            return certificate;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new KDMCertificateNotExistsException();
        }
    }
    
    
    /**
     * The file name selects the decoding format: generic or device certificates are stored as one
     * hex line per encrypted chunk, and all others as one encrypted stream. Both paths yield PEM
     * text that BaseRKLUtils parses into an X.509 Certificate.
     */
    static Certificate getCertificate( final Context context , Files.Name fileName ) throws CertificateException,
            NoSuchProviderException, IOException
    {
        StringReader stringReader ;
        
        if( AssetsUtils.isGenericCert( fileName ) || AssetsUtils.isDeviceCert( fileName ))
        {
            // stored line by line as hex-encoded encrypted chunks
            BufferedReader bufferedReader = new BufferedReader( new FileReader( FilesUtils.getFile( context, "rkl", fileName ) ) );
            // A one-element array lets the anonymous callback update the current line, because
            // captured locals must be effectively final; dataForPrepare and cancelled both read
            // this shared cell.
            final String[]  line = {""};
            final StringBuilder stringBuilder = new StringBuilder();
            
            try
            {
                // KeyStoreEncrypter.decrypt is driven by a callback with three parts.
                // dataForPrepare supplies the next line decoded from hex, or null at end of file.
                // cancelled reports true once the last read gave null. preparedData takes each
                // decrypted block. For example, a file of three hex lines yields three decrypted
                // PEM lines joined by newline characters.
                KeyStoreEncrypter.getInstance().decrypt( new BaseKeystoreEncrypter.DataCallback()
                {
                    @Override
                    public byte[] dataForPrepare() throws IOException
                    {
                        line[0] = bufferedReader.readLine();
                        if( line[0] != null)
                            return ByteUtils.hexStringToByteArray( line[0] );
                        return null;
                    }
                    
                    @Override
                    public boolean cancelled()
                    {
                        return line[0] == null;
                    }
                    
                    @Override
                    public void preparedData(byte[] data)
                    {
                        // trim removes leading and trailing characters at or below U+0020, and the
                        // appended newline restores the line structure that saveCertificate split
                        // apart.
                        stringBuilder.append( new String( data).trim() ).append( '\n' );
                    }
                });
            }
            catch (Exception ignored)
            {
                // A decryption failure is reported to IntegrityFailureHandler, with a second
                // argument of 8 for device certificates and 32 for generic ones. Whatever text was
                // decrypted before the failure is still parsed afterwards.
                if ( AssetsUtils.isDeviceCert( fileName ) )
                {
                    new IntegrityFailureHandler().handleFailure(8, (byte) 8);
                }
                if ( AssetsUtils.isGenericCert( fileName ))
                {
                    new IntegrityFailureHandler().handleFailure(8, (byte) 32);
                }
            }
            finally
            {
                // The reader is closed whether or not decryption succeeded.
                bufferedReader.close();
            }
            stringReader = new StringReader( stringBuilder.toString() );
        }
        else
        {
            // Files outside the generic and device sets must exist: a null from FilesUtils.getFile
            // becomes FileNotFoundException.
            final File file = FilesUtils.getFile( context, "rkl", fileName);
            if( file == null ) throw new FileNotFoundException();
    
            // The array starts empty, so a decryption error, which is only logged, leads to
            // parsing empty text rather than the exception reaching the caller.
            byte[] data = new byte[0];
            try
            {
                data = readAndDecryptCertificate( context , file );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            stringReader = new StringReader( new String( data ) );
        }
        Certificate certificate = BaseRKLUtils.getCertificateFromPemReader( stringReader );
        return certificate;
    }
    
    /**
     * Device certificates are split on "\n", and each line is encrypted separately and written as
     * its own hex line, the layout getCertificate reads back; other names are written as one
     * encrypted stream. Errors inside either path are logged rather than rethrown, so only opening
     * or closing the device file can throw IOException out of this method.
     */
    public static void saveCertificate(final Context context, String cert, final Files.Name fileName) throws IOException {
        final File file = new File(FilesUtils.getRklDir(context), fileName.fileName());
        if (AssetsUtils.isDeviceCert(fileName)) {
            OutputStream  os = new FileOutputStream(file);
            String[] lines = cert.split( "\n" );
            for (String line : lines)
            {
                try
                {
                    // A line that fails to encrypt is logged and skipped, so the file then holds
                    // fewer lines than the PEM text.
                    byte[] data = KeyStoreEncrypter.getInstance().encrypt(line.getBytes());
                    os.write(ByteUtils.bytesToHexString(data).getBytes());
                    os.write('\n');
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            os.close();
            return;
        }
        
        OutputStream outputStream = null;
        try
        {
            // The encrypted stream writes its final block only on close, which the finally block
            // performs.
            outputStream = new CipherOutputStream( new FileOutputStream( file ) , KeyStoreEncrypter.getInstance().encryptCipher() );
            
            outputStream.write( cert.getBytes() );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if( outputStream != null ) outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Deletes just the certificate file; the TERM_CERT hash kept in HashSum.Preferences is not
     * removed here.
     */
    static void deleteTerminalCertificate( final Context context )
    {
        FilesUtils.deleteFile( context, "rkl", Files.Name.CERT_FILE_TERM );
    }
    
    static void deleteRootCertificate( final Context context )
    {
        FilesUtils.deleteFile( context, "rkl", Files.Name.CERT_FILE_ROOT );
    }
    
    static void deleteCADCertificate( final Context context )
    {
        FilesUtils.deleteFile( context, "rkl", Files.Name.CERT_FILE_CAD );
    }
    
    /**
     * The generic counterpart of getRootCertificate. It uses the same existence check, line-based
     * decryption and hash comparison, but against ROOT_GENERIC_CERT, and passes 32 as the
     * handler's second argument on a mismatch.
     */
    public static Certificate getRootGenericCertificate(final Context context) throws RootCertificateNotExistsException {
        if (!hasCertificate(context, Files.Name.GENERIC_CERT_FILE_ROOT)) {
            throw new RootCertificateNotExistsException();
        }
        try {
            Certificate certificate = getCertificate(context, Files.Name.GENERIC_CERT_FILE_ROOT);
            String pem = BaseRKLUtils.getPemFromCertificate(certificate);
            if (!HashSum.compare(context, HashSum.Key.ROOT_GENERIC_CERT, pem))
            {
                new IntegrityFailureHandler().handleFailure(8, (byte) 32);
            }
            return certificate;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RootCertificateNotExistsException();
        }
    }
    
    /**
     * Same flow as getRootGenericCertificate, using the CAD generic file and the CAD_GENERIC_CERT
     * hash key.
     */
    public static Certificate getCADGenericCertificate(Context context) throws CADCertificateNotExistsException {
        if (!hasCertificate( context, Files.Name.GENERIC_CERT_FILE_CAD)) {
            throw new CADCertificateNotExistsException();
        }
        try {
            Certificate certificate = getCertificate( context, Files.Name.GENERIC_CERT_FILE_CAD);
            String pem = BaseRKLUtils.getPemFromCertificate(certificate);
            if (!HashSum.compare(context, HashSum.Key.CAD_GENERIC_CERT, pem))
            {
                new IntegrityFailureHandler().handleFailure(8, (byte) 32);
            }
            
            return certificate;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CADCertificateNotExistsException();
        }
    }
    
    /**
     * Same flow, using the terminal generic file and the TERM_GENERIC_CERT hash key.
     */
    public static Certificate getTerminalGenericCertificate(Context context) throws TerminalCertificateNotExistsException {
        if (!hasCertificate(context, Files.Name.GENERIC_CERT_FILE_TERM)) {
            throw new TerminalCertificateNotExistsException();
        }
        try {
            Certificate certificate = getCertificate(context, Files.Name.GENERIC_CERT_FILE_TERM);
            String pem = BaseRKLUtils.getPemFromCertificate(certificate);
            if (!HashSum.compare(context, HashSum.Key.TERM_GENERIC_CERT, pem))
            {
                new IntegrityFailureHandler().handleFailure(8, (byte) 32);
            }
            return certificate;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TerminalCertificateNotExistsException();
        }
    }
    
    /**
     * Decrypts the key file in full, wraps the recovered bytes in a "PUBLIC KEY" PEM object, and
     * writes that out as text so PEMParser can read it back. This restores the armour that
     * savePublicKey left off. Any failure becomes LoadPublicKeyException, including a null File,
     * on which the FileInputStream constructor throws NullPointerException.
     */
    static PEMParser getPublicKeyPEMParser( final Context context ) throws LoadPublicKeyException
    {
        File publicKeyFile = FilesUtils.getFile( context , "rkl", Files.Name.KEY_FILE_PUBLIC );
        
        InputStream inputStream = null;
        try
        {
            inputStream = new CipherInputStream3( new FileInputStream( publicKeyFile ) , KeyStoreEncrypter.getInstance().decryptCipher() ) ;
            
            // Reads in 64 KiB chunks into a buffer of the same capacity while counting bytes in
            // total. Decrypted content above 65536 bytes makes put throw BufferOverflowException,
            // which is reported as LoadPublicKeyException.
            byte[] buf = new byte[ 65536 ];
            ByteBuffer resultBuffer = ByteBuffer.allocate( buf.length );
            
            int counter , total = 0;
            while( ( counter = inputStream.read( buf ) ) != -1 )
            {
                if( buf.length == counter )
                {
                    resultBuffer.put( buf );
                }
                else
                {
                    resultBuffer.put( buf , 0 , counter );
                }
                total += counter;
            }
            
            // Copies exactly total bytes out of the larger buffer. For example, one read of 300
            // bytes followed by -1 gives total 300 and a 300-byte array.
            byte[] decryptedPEMData = ByteBuffer.allocate( total ).put( resultBuffer.array() , 0 , total ).array();
            
            PemObject pemObject = new PemObject( "PUBLIC KEY", decryptedPEMData );
            
            StringWriter stringWriter = new StringWriter();
            PemWriter pemWriter = new PemWriter( stringWriter );
            pemWriter.writeObject( pemObject );
            pemWriter.flush();
            String pemEncoded = stringWriter.toString();
            
            return new PEMParser( new StringReader( pemEncoded ) );
        }
        catch (Exception e)
        {
            throw new LoadPublicKeyException();
        }
        finally
        {
            // A failure to close is reported the same way, and an exception thrown from this
            // finally block replaces a parser that was about to be returned.
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                throw new LoadPublicKeyException();
            }
        }
    }
    
    /**
     * True when FilesUtils.getFile returns a File for the name; every certificate getter uses this
     * as its precondition.
     */
    private static boolean hasCertificate(final Context context, final Files.Name fileName) {
        final File file = FilesUtils.getFile(context, "rkl", fileName );
        
        return file != null;
    }
    
    /**
     * Uses the same chunked read as getPublicKeyPEMParser and returns the exact decrypted bytes.
     * Unlike that method it lets exceptions propagate and only ensures the stream is closed;
     * decrypted data above 65536 bytes overflows the buffer and throws.
     */
    private static byte[] readAndDecryptCertificate(final Context context, final File file) throws Exception {
        
        InputStream inputStream = null;
        
        try {
    
            inputStream = new CipherInputStream3( new FileInputStream(file) , KeyStoreEncrypter.getInstance().decryptCipher() ) ;
    
            byte[] buf = new byte[65536];
            final ByteBuffer resultBuffer = ByteBuffer.allocate(buf.length);
            int total = 0;
            int counter;
            
            while( ( counter = inputStream.read(buf) ) != -1 )
            {
                if (buf.length == counter)
                {
                    resultBuffer.put(buf);
                }
                else
                {
                    resultBuffer.put(buf , 0 , counter);
                }
                total += counter;
            }
            
            final byte[] result = ByteBuffer.allocate( total ).put( resultBuffer.array() , 0 , total ).array();
            return result;
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
        }
    }
}
