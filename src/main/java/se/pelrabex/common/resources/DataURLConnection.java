/*
 * Serves data URLs through the URLConnection API. The constructor reads the header before the
 * first comma once and keeps three results: a base64 flag, a charset (US-ASCII when none is
 * usable), and a media type that is kept only if it passes token checks. getInputStream later
 * re-reads the URL path and turns the payload after the comma into bytes using that flag and
 * charset. connect does nothing, and caching is always reported off.
 */
package se.pelrabex.common.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

public class DataURLConnection extends URLConnection
{
    private final boolean isBase64;
    private final Charset charset;
    private final String mime;
    /**
     * Characters allowed in a media type's type and subtype: digits, ASCII letters and the
     * punctuation appended in the static block. allHTTPTokens checks against it.
     */
    private static final String HTTP_TOKENS;

    static
    {
        StringBuilder mimesniff = new StringBuilder();

        for (int i = '0'; i <= '9'; ++i)
        {
            mimesniff.appendCodePoint(i);
        }

        for (int i = 'A'; i <= 'Z'; ++i)
        {
            mimesniff.appendCodePoint(i);
        }

        for (int i = 'a'; i <= 'z'; ++i)
        {
            mimesniff.appendCodePoint(i);
        }

        mimesniff.append("!#$%&'*+-.^_`|~");
        HTTP_TOKENS = mimesniff.toString();
    }

    public DataURLConnection(URL url)
    {
        super(url);
        String path = url.getPath();
        // The media type and its parameters are the ';'-separated parts before the first ','.
        String[] parts = path.split(",", 2)[0].split(";");
        // Base64 when any of those parts is "base64", as in "image/png;base64,iVBO...".
        isBase64 = Stream.of(parts).anyMatch((str) -> str.trim().equals("base64"));
        // The first part that names a usable charset wins, and US-ASCII is the default.
        charset = Stream.of(parts).map((cs) ->
        {
            try
            {
                // The key is compared case-insensitively and quotes are stripped from the value,
                // so charset="UTF-8" yields UTF-8.
                String[] value = cs.trim().split("=");

                if (!value[0].equalsIgnoreCase("charset"))
                {
                    return null;
                }

                // Unknown or malformed names throw subclasses of IllegalArgumentException; the
                // catch below turns them into null so they are skipped.
                return Charset.forName(value[1].replace("\"", ""));
            }
            catch (IllegalArgumentException ex)
            {
            }

            return null;
        }).filter(Objects::nonNull).findFirst().orElse(StandardCharsets.US_ASCII);
        // The media type is always the first part; if it is not a valid type/subtype,
        // getContentType returns null.
        if (isProperMime(parts[0]))
        {
            mime = parts[0];
        }
        else
        {
            mime = null;
        }
    }

    @Override
    public void connect()
    {
    }

    @Override
    public String getContentType()
    {
        return mime;
    }

    @Override
    public String getContentEncoding()
    {
        return charset.name();
    }

    @Override
    public boolean getUseCaches()
    {
        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        String path = url.getPath();
        // Exactly two pieces are required. Because split drops trailing empty strings,
        // "text/plain," with an empty payload also gives one piece and is rejected.
        String[] data = path.split(",");

        if (data.length == 2)
        {
            String datum = data[1];

            if (isBase64)
            {
                // Uses the basic Base64 alphabet; characters outside it make decode throw
                // IllegalArgumentException rather than IOException.
                return new ByteArrayInputStream(Base64.getDecoder().decode(datum));
            }
            else
                return new ByteArrayInputStream(datum.getBytes(charset));
        }
        else
            throw new IOException("Unable to parse data URI");
    }

    /**
     * Accepts text of the form type/subtype, with whitespace trimmed and both halves non-empty and
     * made only of token characters. For example, " text/plain " passes, while "text/" and "text"
     * fail.
     */
    private boolean isProperMime(String input)
    {
        input = removeHTTPWhiteSpace(input);
        int[] position =
        {
            0
        };
        String type = collectSequenceOfCodePointsThatAreNot(input, '/', position);

        if (!type.isEmpty() && allHTTPTokens(type))
        {
            // There is no '/', so no subtype exists.
            if (position[0] >= input.length())
            {
                return false;
            }
            else
            {
                ++position[0];
                String subtype = collectSequenceOfCodePointsThatAreNot(input, ';', position);
                subtype = removeHTTPWhiteSpace(subtype);

                if (!subtype.isEmpty() && allHTTPTokens(subtype))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Advances the shared position cell as it consumes input, so the caller can continue from
     * where the predicate stopped.
     */
    private static String collectWhile(String input, IntPredicate predicate, int[] position)
    {
        StringBuilder result = new StringBuilder();

        int codePoint;
        while (position[0] < input.length() && predicate.test(codePoint = input.codePointAt(position[0])))
        {
            result.appendCodePoint(codePoint);
            ++position[0];
        }

        return result.toString();
    }

    private static String collectSequenceOfCodePointsThatAreNot(String input, int not, int[] position)
    {
        return collectWhile(input, (codePoint) ->
        {
            return codePoint != not;
        }, position);
    }

    private static boolean allHTTPTokens(String input)
    {
        return input.codePoints().allMatch((i) ->
        {
            return HTTP_TOKENS.indexOf(i) >= 0;
        });
    }

    /**
     * Strips only space, tab, CR and LF from both ends; inner whitespace is kept.
     */
    private static String removeHTTPWhiteSpace(String input)
    {
        StringBuilder result = new StringBuilder(input);

        while (result.length() > 0 && (result.charAt(0) == '\n' || result.charAt(0) == '\r' || result.charAt(0) == '\t' || result.charAt(0) == ' '))
        {
            result.deleteCharAt(0);
        }

        for (int last = result.length() - 1; result.length() > 0 && (result.charAt(last) == '\n' || result.charAt(last) == '\r' || result.charAt(last) == '\t' || result.charAt(last) == ' '); last = result.length() - 1)
        {
            result.setLength(last);
        }

        return result.toString();
    }
}
