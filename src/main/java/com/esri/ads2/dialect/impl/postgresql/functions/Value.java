/*
 * Converts a text expression to PostgreSQL NUMERIC, with the second argument's bound value naming
 * the decimal separator.
 */
package com.esri.ads2.dialect.impl.postgresql.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;

public class Value implements IFunction
{
   /**
    * Thousands dots are removed before the comma becomes the decimal point. Example: '1.234,5'
    * gives 1234.5.
    */
   private final IFunction comma = new TemplatedSQL( "REPLACE( REPLACE($0,'.','') ,',','.' ) :: NUMERIC" );

   /**
    * Example: '1,234.5' has its commas removed and gives 1234.5.
    */
   private final IFunction period = new TemplatedSQL( "REPLACE( $0 , ',', '' ) :: NUMERIC " );

   @Override
   public SQLPart translate( SQLPart... parts )
   {
      if ( parts.length == 2 )
      {
         String decimalHint = String.valueOf( parts[ 1 ].parameters().get( 0 ).value );
         if ( ".".equals( decimalHint ) )
         {
            return period.translate( parts[ 0 ] );
         }
         else if ( ",".equals( decimalHint ) )
         {
            return comma.translate( parts[ 0 ] );
         }
      }

      // Reached for any argument count other than two, or for any other separator.
      throw new ADSException( MessageCodes.GENERAL_ERROR );
   }
}
