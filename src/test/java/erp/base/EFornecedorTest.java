/*
 * Creates supplier type 4001, then saves two suppliers through the navigator. Supplier 4001 is a
 * legal person with a CNPJ; supplier 4002 is a natural person with a CPF. Both use that type. The
 * database must show the type joined to 4002, its person kind, CPF and an active flag, and 4001's
 * person kind. A third save without the legal name must be refused with nothing written.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers suppliers through Manutenção > Tabelas > Fornecedor, with their supplier type. */
class EFornecedorTest {

	@Test
	void cadastraDoisFornecedoresEPedeARazao() throws Exception {

		DadosEstoque.base();
		Gui.sql( "INSERT INTO CPTIPOFOR (CODEMP, CODFILIAL, CODTIPOFOR, DESCTIPOFOR) VALUES (1, 1, 4001, 'PRODUTOR EST2')" );
		EFornecedor tela = Gui.abre( EFornecedor.class, "Manutenção", "Tabelas", "Fornecedor" );
		JRadioGroup< ?, ? > rgPessoa = Gui.campo( tela, "rgPessoaFor" );

		for ( int cod = 4001; cod <= 4002; cod++ ) {
			// Only 4002 is a natural person; the flag picks both the radio value ("F"/"J") and
			// which document field is typed.
			boolean fisica = cod == 4002;
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodFor", String.valueOf( cod ) );
			Gui.digita( tela, "txtRazFor", "FORNECEDOR " + cod );
			Gui.digita( tela, "txtCodTipoFor", "4001" );
			// The person kind is set before the document is typed, so the matching CPF or CNPJ
			// field is the one that receives the value.
			Gui.executa( () -> rgPessoa.setVlrString( fisica ? "F" : "J" ) );
			Gui.digita( tela, fisica ? "txtCpfFor" : "txtCnpjFor", fisica ? "12345678909" : "11444777000161" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		// Joining on company, branch and type code checks that the saved supplier points at the
		// type seeded above.
		assertEquals( "PRODUTOR EST2", Gui.valor( "SELECT T.DESCTIPOFOR FROM CPFORNECED F JOIN CPTIPOFOR T ON T.CODEMP=F.CODEMP "
				+ "AND T.CODFILIAL=F.CODFILIAL AND T.CODTIPOFOR=F.CODTIPOFOR WHERE F.CODEMP=1 AND F.CODFILIAL=1 AND F.CODFOR=4002" ) );
		// ATIVOFOR is never typed, yet must come out 'S'.
		assertEquals( "F 12345678909 S", Gui.valor( "SELECT PESSOAFOR||' '||CPFFOR||' '||ATIVOFOR FROM CPFORNECED WHERE CODEMP=1 AND CODFOR=4002" ) );
		assertEquals( "J", Gui.valor( "SELECT PESSOAFOR FROM CPFORNECED WHERE CODEMP=1 AND CODFOR=4001" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodFor", "4003" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Razão social do fornecedor\" é requerido!", Gui.responde( "OK" ) );
		assertEquals( null, Gui.valor( "SELECT RAZFOR FROM CPFORNECED WHERE CODEMP=1 AND CODFOR=4003" ) );
		Gui.executa( tela::dispose );
	}
}
