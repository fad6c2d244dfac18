/*
 * Precomputes, once at class load, the edwards25519 constants and base-point multiples in
 * BigInteger arithmetic modulo p = 2^255 − 19. The static block derives d, 2d and sqrt(−1),
 * recovers the base point from y = 4/5 with recoverX, then fills the tables by repeated affine
 * addition with add. Each scalar goes to little-endian bytes through toLittleEndian32 and then to
 * limbs through FieldEncoding.toLimbs, and each point goes to cached form through toPrecomputed.
 */
package crypto.curve25519;

import java.math.BigInteger;

final class Curve25519Tables {
    static final long[] dLimbs;
    static final long[] twiceDLimbs;
    static final long[] sqrtMinusOneLimbs;
    static final EdwardsCurve.PrecomputedPoint[][] baseTable;
    static final EdwardsCurve.PrecomputedPoint[] baseTableTop;

    /**
     * Affine point with both coordinates kept reduced modulo prime.
     */
    private static class Point2 {
        private BigInteger pointX;
        private BigInteger pointY;
    }

    private static final BigInteger prime;
    private static final BigInteger curveD;
    private static final BigInteger twiceD;
    private static final BigInteger sqrtMinusOne;

    static {
        // 2^255 - 19
        prime = BigInteger.valueOf(2).pow(255).subtract(BigInteger.valueOf(19));

        // d = -121665 / 121666
        curveD = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666)
                .modInverse(prime))
                .mod(prime);

        // Used as the 2d factor in the third coordinate that toPrecomputed builds.
        twiceD = BigInteger.valueOf(2).multiply(curveD).mod(prime);

        // 2^((p-1)/4) % p
        sqrtMinusOne = BigInteger.valueOf(2)
                .modPow(prime.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), prime);

        Point2 base = new Point2();
        base.pointY = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5)
                .modInverse(prime))
                .mod(prime);
        // y = 4/5 alone fixes the base point, since recoverX chooses the even root.
        base.pointX = recoverX(base.pointY);

        dLimbs = FieldEncoding.toLimbs(toLittleEndian32(curveD));
        twiceDLimbs = FieldEncoding.toLimbs(toLittleEndian32(twiceD));
        sqrtMinusOneLimbs = FieldEncoding.toLimbs(toLittleEndian32(sqrtMinusOne));

        // Fills baseTable[i][j] = (j + 1)·256^i·B; for example, [1][2] holds 3·256·B.
        baseTable = new EdwardsCurve.PrecomputedPoint[32][8];
        Point2 bi = base;
        for (int i = 0; i < 32; ++i) {
            Point2 bij = bi;
            for (int j = 0; j < 8; ++j) {
                baseTable[i][j] = toPrecomputed(bij);
                bij = add(bij, bi);
            }
            // Eight doublings multiply bi by 2^8 = 256 for the next row.
            for (int k = 0; k < 8; ++k) {
                bi = add(bi, bi);
            }
        }

        // Fills baseTableTop[j] = (2j + 1)·B, the odd multiples B, 3B, …, 15B, by adding 2B each
        // step.
        Point2 base2 = add(base, base);
        baseTableTop = new EdwardsCurve.PrecomputedPoint[8];
        Point2 bij = base;
        for (int j = 0; j < 8; ++j) {
            baseTableTop[j] = toPrecomputed(bij);
            bij = add(bij, base2);
        }
    }

    /**
     * The same formula also doubles, as in add(bi, bi).
     */
    private static Point2 add(Point2 p, Point2 q) {
        Point2 r = new Point2();

        // d * p.x * q.x * p.y * q.y
        BigInteger dpxqxpyqy = curveD
                .multiply(p.pointX.multiply(q.pointX).multiply(p.pointY).multiply(q.pointY))
                .mod(prime);

        // x = (p.x * q.y + q.x * p.y) * inv(1 + d * p.x * q.x * p.y * q.y)
        r.pointX = (p.pointX.multiply(q.pointY).add(q.pointX.multiply(p.pointY)))
                .multiply(BigInteger.ONE.add(dpxqxpyqy).modInverse(prime))
                .mod(prime);

        // y = (p.y * q.y + p.x * q.x) * inv(1 - d * p.x * q.x * p.y * q.y)
        r.pointY = (p.pointY.multiply(q.pointY).add(p.pointX.multiply(q.pointX)))
                .multiply(BigInteger.ONE.subtract(dpxqxpyqy).modInverse(prime))
                .mod(prime);

        return r;
    }

    /**
     * Convert a point from affine to cached coordinates.
     *   (X, Y, Z, T) -> (Y + X, Y - X, 2 * d * T)
     */
    private static EdwardsCurve.PrecomputedPoint toPrecomputed(Point2 p) {
        return new EdwardsCurve.PrecomputedPoint(
                FieldEncoding.toLimbs(toLittleEndian32(p.pointY.add(p.pointX).mod(prime))),
                FieldEncoding.toLimbs(toLittleEndian32(p.pointY.subtract(p.pointX).mod(prime))),
                FieldEncoding.toLimbs(toLittleEndian32(twiceD.multiply(p.pointX).multiply(p.pointY).mod(prime)))
        );
    }

    /**
     * Recover the x coordinate given the y coordinate (note: sign ignored)
     *   x^2 = (y^2 - 1) * inv(d * y^2 + 1)
     */
    private static BigInteger recoverX(BigInteger pointY) {
        BigInteger numer = pointY.pow(2).subtract(BigInteger.ONE);
        BigInteger denom = curveD.multiply(pointY.pow(2)).add(BigInteger.ONE);
        // The product is not reduced here; modPow below reduces it.
        BigInteger xx = numer.multiply(denom.modInverse(prime));

        // p = 2^255 - 19
        // x = xx^((p + 3) / 8) % p
        BigInteger x = xx.modPow(prime.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), prime);

        // if x^2 != xx, multiply x by sqrt(-1)
        if (!x.pow(2).subtract(xx).mod(prime).equals(BigInteger.ZERO)) {
            x = x.multiply(sqrtMinusOne).mod(prime);
        }

        // p is odd, so when x is odd, p − x is even; the root returned is always the even one.
        return x.testBit(0) ? prime.subtract(x) : x;
    }

    private static byte[] toLittleEndian32(BigInteger x) {
        byte[] result = new byte[32];
        byte[] tmp = x.toByteArray();
        // toByteArray is big-endian, and values below 2^255 fit in 32 bytes with no extra sign
        // byte, so they are right-aligned and then reversed; for example, 1 ends up as result[0] =
        // 1.
        System.arraycopy(tmp, 0, result, 32 - tmp.length, tmp.length);
        for (int i = 0; i < 16; ++i) {
            byte t = result[i];
            result[i] = result[32 - i - 1];
            result[32 - i - 1] = t;
        }
        return result;
    }
}
