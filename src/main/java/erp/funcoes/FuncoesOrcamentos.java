package erp.funcoes;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Funções sobre os orçamentos (VDORCAMENTO e VDITORCAMENTO).
 */
public class FuncoesOrcamentos {

	/**
	 * Copia o orçamento e seus itens de conOrig para conDest (que podem ser a mesma conexão) como
	 * um orçamento novo: o próximo código, de hoje, aberto, desbloqueado e sem pedido de NF-e.
	 * Devolve o código novo, ou 0 se a cópia falhar.
	 */
	public static int sincronizaOrcamento( Connection conOrig, Connection conDest, int codOrc ) {

		return FuncoesVendas.copiaDocumento( conDest, "o orçamento " + codOrc, () -> {
			int codNovo = FuncoesVendas.proximoCodigo( conDest, "VDORCAMENTO", "CODORC" );
			Map<String, Object> troca = new HashMap<String, Object>();
			troca.put( "CODORC", codNovo );
			// The header map starts as a copy of the item map, so both carry the new CODORC, while
			// date, status and flags go only to the header.
			Map<String, Object> trocaCab = new HashMap<String, Object>( troca );
			trocaCab.put( "DTORC", Funcoes.dateToSQLDate( new Date() ) );
			trocaCab.put( "STATUSORC", "*" );
			trocaCab.put( "BLOQORC", "N" );
			// sem isto o monitor de sincronização converteria a cópia em venda
			trocaCab.put( "SOLICITANFE", "N" );
			Map<String, Object> chave = FuncoesVendas.chave( "VDORCAMENTO", "CODORC", codOrc );
			// The header is copied before the items. Both copies read the original by the old
			// codOrc in conOrig.
			FuncoesVendas.copiaLinhas( conOrig, conDest, "VDORCAMENTO", chave, trocaCab );
			FuncoesVendas.copiaLinhas( conOrig, conDest, "VDITORCAMENTO", chave, troca );
			return codNovo;
		} );
	}
}
